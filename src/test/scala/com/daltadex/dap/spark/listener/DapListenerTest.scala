/*
 * Tests the listeners against an embedded Kafka broker and a shared local SparkSession, both
 * started once by the companion object, with ten records on dap-in. Each test first writes the
 * spark.dap.* settings into SparkEnv's conf, then builds a listener and starts a query or DStream
 * on dap-in. It then reads what was published to its own monitoring topic through published. The
 * checks cover the record key shape, the JSON fields and partition lag, the absence of output for
 * a wrong flag or job id, and the closing of the query listener's Kafka clients.
 */
package com.daltadex.dap.spark.listener

import java.time.Duration
import scala.jdk.CollectionConverters._
import com.google.gson.JsonParser
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumer}
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.spark.SparkEnv
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.streaming.StreamingQuery
import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._

object DapListenerTest {
  given EmbeddedKafkaConfig = EmbeddedKafkaConfig()
  val brokers = "localhost:" + summon[EmbeddedKafkaConfig].kafkaPort
  val input = "dap-in"
  var spark: SparkSession = null

  @BeforeClass def start(): Unit = {
    EmbeddedKafka.start()
    // Ten records give offsets 0 to 9 and an end offset of 10, which the lag assertions rely on.
    for (i <- 1 to 10) EmbeddedKafka.publishStringMessageToKafka(input, "m" + i)
    spark = SparkSession.builder.master("local[2]").appName("dap-listener-test").getOrCreate()
  }

  @AfterClass def stop(): Unit = {
    spark.stop()
    EmbeddedKafka.stop()
  }
}

class DapListenerTest {
  import DapListenerTest._

  def setConf(flag: String, jobId: String, monitorTopic: String): Unit =
    // Listeners are built after this call, so they see these values; jobexecid is always 8.
    SparkEnv.get.conf.set("spark.dap.monitor.kafka.brokers", brokers).set("spark.dap.cmp.metrics.flag", flag)
      .set("spark.dap.cmp.jobid", jobId).set("spark.dap.cmp.jobexecid", "8").set("spark.dap.monitor.kafka.topic", monitorTopic)

  /** Starts a query with the factory's listener on it; it reads 4 of the 10 input records per batch. */
  def startQuery(): (StreamingQuery, DapStreamingQueryListener) = {
    val listener = DapSparkStreamingListenerFactory.buildDapStreamingQueryListener(brokers)
    spark.streams.addListener(listener)
    val query = spark.readStream.format("kafka").option("kafka.bootstrap.servers", brokers).option("subscribe", input)
      .option("startingOffsets", "earliest").option("maxOffsetsPerTrigger", "4").load()
      .writeStream.format("noop").start()
    // Blocks until all ten records are read, which takes triggers of 4, 4 and 2 under
    // maxOffsetsPerTrigger.
    query.processAllAvailable()
    (query, listener.asInstanceOf[DapStreamingQueryListener])
  }

  /** The monitoring topic's records, polled for 2 seconds and then until at least `atLeast` came. */
  def published(topic: String, atLeast: Int): Seq[ConsumerRecord[String, String]] = {
    val consumer = new KafkaConsumer[String, String](Map[String, Object]("bootstrap.servers" -> brokers,
      "auto.offset.reset" -> "earliest").asJava, new StringDeserializer, new StringDeserializer)
    // Assigning partition 0 directly needs no group id, and earliest reset reads the topic from
    // its first record.
    consumer.assign(List(new TopicPartition(topic, 0)).asJava)
    var records = consumer.poll(Duration.ofSeconds(2)).asScala.toSeq
    val deadline = System.currentTimeMillis + 60000
    // Polls until atLeast records arrive or 60 s pass; with atLeast 0, only the first 2-second
    // poll counts.
    while (records.size < atLeast && System.currentTimeMillis < deadline)
      records ++= consumer.poll(Duration.ofSeconds(2)).asScala
    consumer.close()
    records
  }

  @Test def queryListenerPublishesEachProgressAndClosesClients(): Unit = {
    setConf("true", "7", "dap-mon-query")
    val (query, listener) = startQuery()
    val (producer, consumer) = (listener.getKafkaProducer(), listener.getKafkaConsumer())
    query.stop()
    val deadline = System.currentTimeMillis + 30000
    // Waits up to 30 s for the listener to clear both client fields after the query stops.
    while ((listener.kafkaProducer != null || listener.kafkaConsumer != null) && System.currentTimeMillis < deadline)
      Thread.sleep(100)
    spark.streams.removeListener(listener)
    // A closed Kafka producer rejects send, and a closed consumer rejects assignment, each with
    // IllegalStateException.
    assertThrows(classOf[IllegalStateException], () => producer.send(new ProducerRecord("dap-mon-query", "")))
    assertThrows(classOf[IllegalStateException], () => consumer.assignment())

    // One published record is expected per query progress.
    val records = published("dap-mon-query", query.recentProgress.length)
    assertEquals(query.recentProgress.length, records.size)
    assertTrue(records.head.key.matches("mmid##nodeid##actiontype##streamjobmonitor##subtype##"
      + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d##seqnum"))
    val json = JsonParser.parseString(records.head.value).getAsJsonObject
    assertEquals(4, json.get("numRecords").getAsInt)
    assertEquals("StreamingQueryListener", json.get("listenerType").getAsString)
    assertEquals(7, json.get("jobId").getAsInt)
    assertEquals(8, json.get("jobExecId").getAsInt)
    assertTrue(json.has("triggerExecution(ms)") && json.has("totalDuration(ms)"))
    assertEquals("[\"dap-in\"]", json.get("topicArray").toString)
    // The first batch ends at offset 4, so its lag is 10 - 4 = 6.
    assertEquals("[{\"0\":6}]", json.get("partitionLagArray").toString)
  }

  @Test def queryListenerPublishesNothingWithoutExactFlagOrNumericJobId(): Unit = {
    // An upper-case flag and a non-numeric job id must each suppress publishing.
    for ((flag, jobId, topic) <- Seq(("TRUE", "7", "dap-mon-flag"), ("true", "x7", "dap-mon-jobid"))) {
      setConf(flag, jobId, topic)
      val (query, listener) = startQuery()
      assertTrue(query.isActive)
      query.stop()
      assertEquals(0, published(topic, 0).size)
      spark.streams.removeListener(listener)
    }
  }

  @Test def dstreamListenerPublishesEachCompletedBatch(): Unit = {
    setConf("true", "7", "dap-mon-dstream")
    // Two records per partition per second, with 1-second batches, caps the first batch at 2
    // records, leaving a lag of 10 - 2 = 8.
    SparkEnv.get.conf.set("spark.streaming.kafka.maxRatePerPartition", "2")
    val ssc = new StreamingContext(spark.sparkContext, Seconds(1))
    ssc.addStreamingListener(DapSparkStreamingListenerFactory.buildDapSparkStreamingListener(brokers))
    DapListenerExample.directStream(ssc, brokers, input).foreachRDD(_.count())
    ssc.start()
    val records = published("dap-mon-dstream", 1)
    // Passing false keeps the shared SparkContext alive for the other tests.
    ssc.stop(false)
    val json = JsonParser.parseString(records.head.value).getAsJsonObject
    assertEquals(2, json.get("numRecords").getAsInt)
    assertEquals("StreamingListener", json.get("listenerType").getAsString)
    assertEquals("[{\"0\":8}]", json.get("partitionLagArray").toString)
  }
}
