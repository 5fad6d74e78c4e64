/*
 * Turns each Structured Streaming progress report into a JSON metrics record and sends it to a
 * monitoring Kafka topic, but only when the configured flag is "true". onQueryProgress passes
 * composeMetrics to publish by name, so the record is built only after the flag check.
 * composeMetrics gathers the row count, the per-phase durations and each source's end offsets,
 * then addPartitionLag reads each partition's latest offset through a consumer on the job's
 * brokers to compute lag. The producer and consumer are created on first use and closed and
 * cleared when a query terminates, so a later use creates them again.
 */
package com.daltadex.dap.spark.listener

import scala.jdk.CollectionConverters._
import org.apache.spark.sql.streaming.StreamingQueryListener
import org.apache.spark.sql.streaming.StreamingQueryListener.QueryStartedEvent
import org.apache.spark.sql.streaming.StreamingQueryListener.QueryTerminatedEvent
import org.apache.spark.SparkEnv
import com.google.gson.Gson
import java.util.Properties
import org.apache.kafka.clients.producer.{ProducerRecord, KafkaProducer}
import org.apache.kafka.clients.consumer.KafkaConsumer
import java.util.Date
import java.text.SimpleDateFormat
import java.util.TimeZone
import com.google.gson.JsonObject
import org.apache.spark.internal.Logging
import org.apache.kafka.common.TopicPartition
import java.util.TreeMap
import com.google.gson.JsonParser
import java.util.ArrayList
import java.util.Arrays
import org.apache.spark.streaming.scheduler.StreamingListener
    
/**
 * Spark structured streaming listener;
 * @constructor
 * @param jobkafbrokers : the job kafka broker for which the streaming job is consuming from;  <br>
 * This is used to read the LatestOffset;
 */
class DapStreamingQueryListener(jobkafbrokers: String) extends StreamingQueryListener with StreamingListener with Logging {

  /**
   * Volatile because the getters read these fields outside the lock in double-checked locking;
   * without it another thread could see a half-built client.
   */
  @volatile var kafkaConsumer : KafkaConsumer[String, String] = null
  @volatile var kafkaProducer : KafkaProducer[String, String] = null

  /**
   * All settings below are read once, when the listener is constructed, so later conf changes are
   * not seen.
   */
  val conf = SparkEnv.get.conf
  val applicationId = conf.get("spark.app.id","")

  // CMP kafka broker, topic Info;  that's where metrics will be published to
  val cmpkafbrokers = conf.get("spark.dap.monitor.kafka.brokers", "")
  /**
   * publish compares this to the exact string "true", so any other value, "TRUE" included, turns
   * publishing off.
   */
  val cmpMetricsFlag = conf.get("spark.dap.cmp.metrics.flag", "false")
  /**
   * Both ids are parsed with Integer.parseInt in newMetricsMsg; a non-integer value throws there,
   * publish catches it, and no record is sent.
   */
  val cmpJobId = conf.get("spark.dap.cmp.jobid", "-1")
  val cmpJobExecId = conf.get("spark.dap.cmp.jobexecid", "-1")
  
  val cmpKafTopic = conf.get("spark.dap.monitor.kafka.topic", "")
  
  val metrics_store = conf.get("spark.dap.monitor.metrics.store", "cmp")  
  val clpExtraKV = conf.get("spark.dap.monitor.clp.extra.metrics", "component=dap,eventtype=metrics")
  val cmpMessageType = conf.get("spark.dap.monitor.cmp.msg.type", "streamjobmonitor")
  /**
   * Defaults to the current epoch milliseconds and becomes the suffix of the producer's client.id.
   */
  val yarnjobTag = conf.get("spark.yarn.tags", String.valueOf((new Date).getTime()))

  var format : SimpleDateFormat = null
  
  var jobKafProps: Properties = new Properties()
  // consumer group of the monitor, used only to read the latest offsets
  val cmpGroup = "cmp_streamingjob_kafka_monitor_group"
  jobKafProps.put("group.id", cmpGroup)
  val cmpchecker = "cmp_streamingjob_kafka_monitor_client"
  jobKafProps.put("client.id", cmpchecker)

  jobKafProps.put("bootstrap.servers", jobkafbrokers)
  jobKafProps.put("key.serializer",
    "org.apache.kafka.common.serialization.StringSerializer")
  jobKafProps.put("key.deserializer",
    "org.apache.kafka.common.serialization.StringDeserializer")
  jobKafProps.put("value.serializer",
    "org.apache.kafka.common.serialization.StringSerializer")
  jobKafProps.put("value.deserializer",
    "org.apache.kafka.common.serialization.StringDeserializer")

  var cmpKafProps: Properties = new Properties()
  // Colons and commas in brokers and topic become dashes, e.g. brokers "h1:9092,h2:9092", topic
  // "m", tag "t" give "dapstreaming-monitor-h1-9092-h2-9092-m-t"; the tag itself is not rewritten.
  cmpKafProps.put("client.id", ("dapstreaming-monitor-" + cmpkafbrokers + "-" + cmpKafTopic).replace(':', '-').replace(',', '-') + "-" + yarnjobTag);
  cmpKafProps.put("bootstrap.servers", cmpkafbrokers)
  cmpKafProps.put("key.serializer",
    "org.apache.kafka.common.serialization.StringSerializer")
  cmpKafProps.put("value.serializer",
    "org.apache.kafka.common.serialization.StringSerializer")

  format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'")
  format.setTimeZone(TimeZone.getTimeZone("GMT"))
  
  override def onQueryStarted(event: QueryStartedEvent): Unit = {
  }
  /**
   * Clearing the fields lets getKafkaProducer and getKafkaConsumer build fresh clients if progress
   * events arrive after termination.
   */
  override def onQueryTerminated(event: QueryTerminatedEvent): Unit = {
    if (null != kafkaProducer) {
    	kafkaProducer.close()
    	kafkaProducer = null
    }
    if (null != kafkaConsumer) {
    	kafkaConsumer.close()
    	kafkaConsumer = null
    }
  }
  
   // Double-checked locking on the listener instance, so concurrent first callers create exactly
   // one consumer.
   def getKafkaConsumer(): KafkaConsumer[String, String] = {
     if (null == kafkaConsumer) {
       synchronized {
         if (null == kafkaConsumer) {
           kafkaConsumer = new KafkaConsumer[String, String](jobKafProps);
           logInfo("new KafkaConsumer() end")
         }
       }
     }
     kafkaConsumer
   }

  def getKafkaProducer(): KafkaProducer[String, String] = {
    if (null == kafkaProducer) {
      synchronized {
        if (null == kafkaProducer) {
          kafkaProducer = new KafkaProducer[String, String](cmpKafProps);
          logInfo("DapSparkStreamingListener.getKafkaProducer() end")
        }
      }
    }
    kafkaProducer
  }

  
  /**
   * Every segment is literal except the GMT timestamp, which has one-second resolution, so records
   * sent within the same second share a key.
   */
  def genCmpPduAsKey(): String = {
    // key fields: mmid, nodeid, actiontype, streamjobmonitor, subtype, timestamp, seqnum
    val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"))
    val dateStr = sdf.format(new Date())

    "mmid##nodeid##actiontype##streamjobmonitor##subtype##" + dateStr + "##seqnum"
  }
  
  /**
   * composeMetrics is passed unevaluated and only runs inside publish's flag check and try block.
   */
  override def onQueryProgress(event: StreamingQueryListener.QueryProgressEvent): Unit =
    publish(composeMetrics(event))

  /**
   * Sends the composed metrics to the monitoring topic; they are composed only when publishing is enabled.
   */
  def publish(composed: => Option[String]): Unit = {
    if (cmpMetricsFlag == "true") {
      try {
        logInfo("onBatchCompleted start====>")
        // Iterating the Option sends nothing when composing yields None.
        for (metrics <- composed) {
          logInfo("onBatchCompleted:" + metrics)
          val metricKey = genCmpPduAsKey()
          // KafkaProducer.send is asynchronous, so delivery failures reported later through the
          // returned future are not caught by this try.
          getKafkaProducer().send(new ProducerRecord[String,String](cmpKafTopic, metricKey, metrics))
        }
      } catch {
        // Catching Throwable keeps any composing or sending error from propagating out of the
        // listener callback.
        case ex:Throwable => { ex.printStackTrace(System.err); logWarning("error:onBatchCompleted() ", ex); }
      }
      
      logInfo("============batch completed end=========")
      // Printed to stdout as well as logged.
      println("============batch completed end=========")
    }
  }

  def composeMetrics(progressEvent: StreamingQueryListener.QueryProgressEvent): Option[String] = {
    val progressInfo = progressEvent.progress

    val numRecords = progressInfo.numInputRows
    val msg = newMetricsMsg(numRecords, "StreamingQueryListener")

    // -1 marks that no duration was reported
    var totalDuration = -1L
    val durationMs = progressInfo.durationMs

    // add ms suffix;
    for (kv <- durationMs.entrySet.asScala.toSet) {
      msg.addProperty(kv.getKey + "(ms)", kv.getValue)
      // The first entry lifts the sentinel to zero; with an empty map the total stays -1 and
      // totalDuration(ms) is left out.
      if (totalDuration < 0) totalDuration = 0L
      totalDuration += kv.getValue
    }
    
    //total duration latency in ms;
    if (totalDuration >= 0) {
      msg.addProperty("totalDuration(ms)", totalDuration)
    }

    // extraMetrics returns None here, so nothing is added unless a subclass overrides it.
    for (extraMetrics <- extraMetrics()) {
      for ((k, v) <- extraMetrics)
        msg.addProperty(k, v)
    }

    logInfo("progressInfo==" + progressInfo)
    logInfo("progressJson==" + progressInfo.json)

    val endOffsets = new ArrayList[(String, String, Long)]()
    for (src <- progressInfo.sources) {
      // Expects endOffset shaped as topic -> partition -> offset, e.g. {"t":{"0":42}} yields
      // ("t","0",42).
      val sourceProgressJson = new JsonParser().parse(src.json).asInstanceOf[JsonObject]
      for (pertopic <- sourceProgressJson.getAsJsonObject("endOffset").entrySet().asScala.toSet) {
        val topic = pertopic.getKey
        for (partOffset <- pertopic.getValue.asInstanceOf[JsonObject].entrySet().asScala.toSet) {
          val partition = partOffset.getKey
          val offset = partOffset.getValue.getAsLong()
          endOffsets.add((topic, partition, offset))
        }
      }
    }
    addPartitionLag(msg, endOffsets.asScala)

    //return the json message
    logInfo("msg finished ===" + msg)

    Some(msg.toString())
  }

  /**
   * Starts a record with the fields that every listener type shares.
   */
  def newMetricsMsg(numRecords: Long, listenerType: String): JsonObject = {
    val msg : JsonObject = new JsonObject()

    msg.addProperty("applicationId", applicationId)
    msg.addProperty("numRecords", numRecords)
    msg.addProperty("listenerType", listenerType)
    msg.addProperty("eventtype", "metrics")
    // parseInt throws NumberFormatException on a non-integer id.
    msg.addProperty("jobId", Integer.parseInt(cmpJobId))
    msg.addProperty("jobExecId", Integer.parseInt(cmpJobExecId))
    msg
  }

  /**
   * Adds topicArray and partitionLagArray to msg, from each (topic, partition, batch end offset).
   */
  def addPartitionLag(msg: JsonObject, endOffsets: Iterable[(String, String, Long)]): Unit = {
    // Keyed by topic, then by partition number, so a repeated topic and partition keeps only the
    // last lag computed.
    val topicPartLag = new TreeMap[String, TreeMap[Int, Long]]()

    logInfo("start compose metrics===")

    // lag per partition = latest offset of the partition - end offset of the batch
    for ((topic, partition, offset) <- endOffsets) {
      // getOrDefault returns a new map that is not yet stored; the put further down records it.
      val partLag = topicPartLag.getOrDefault(topic, new TreeMap[Int, Long]())
      // Integer.valueOf throws if the partition key is not numeric.
      val topicPartition = new TopicPartition(topic, Integer.valueOf(partition))
      // assign replaces the previous assignment, so the shared consumer follows one partition at a
      // time.
      getKafkaConsumer().assign(Arrays.asList(topicPartition))
      getKafkaConsumer().seekToEnd(Arrays.asList(topicPartition))
      // seekToEnd is lazy; position forces the lookup and returns the partition's latest offset.
      val leo = getKafkaConsumer().position(topicPartition)
      logInfo(topicPartition.toString + " leo= " + leo)

      // For example, latest offset 150 and batch end offset 120 give a lag of 30.
      val lag = leo - offset
      partLag.put(Integer.valueOf(partition), lag)
      topicPartLag.put(topic, partLag)
    }

    val gson = new Gson()
    val jsonParser = new JsonParser()
    val jsonTopicList = new ArrayList[String]()
    val jsonPartLagList = new ArrayList[JsonObject]()

    // Each topic and its lag object are appended in the same iteration, so index i of topicArray
    // names the topic whose lags sit at index i of partitionLagArray.
    for (key <- topicPartLag.keySet().asScala.toSet) {
      jsonTopicList.add(key)
      val partLagMap = topicPartLag.get(key)

      val partLagJsonObj = new JsonObject()
      for (submapKey <- partLagMap.keySet().asScala.toSet) {
        partLagJsonObj.addProperty(String.valueOf(submapKey), partLagMap.get(submapKey));
      }
      jsonPartLagList.add(partLagJsonObj);

    }

    // Round-trips through a JSON string to get JsonElements, e.g. topicArray ["t"] and
    // partitionLagArray [{"0":30}].
    msg.add("topicArray", jsonParser.parse(gson.toJson(jsonTopicList)))
    msg.add("partitionLagArray", jsonParser.parse(gson.toJson(jsonPartLagList)))
  }

  /*
   *  extra metrics beyond the listener metrics
   */
  def extraMetrics(): Option[scala.collection.mutable.Map[String, Number]] = {
    // Always None here, so the base record carries no extra metrics.
    None
  }

}
