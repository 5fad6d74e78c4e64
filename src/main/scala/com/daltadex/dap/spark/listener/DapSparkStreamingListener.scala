package com.daltadex.dap.spark.listener

import org.apache.spark.streaming.kafka010.OffsetRange
import org.apache.spark.streaming.scheduler.StreamingListenerBatchCompleted
import org.apache.kafka.clients.producer.ProducerRecord
import com.google.gson.JsonObject

/**
 * Spark (DStream) streaming listener; publishes the metrics of each completed batch.
 * @constructor
 * @param jobkafbrokers : the job kafka broker for which the streaming job is consuming from;  <br>
 * This is used to read the LatestOffset;
 */
class DapSparkStreamingListener(jobkafbrokers: String) extends DapStreamingQueryListener(jobkafbrokers) {

  override def onBatchCompleted(batchCompleted: StreamingListenerBatchCompleted): Unit = {
    // Only the exact string "true" enables publishing.
    if (cmpMetricsFlag == "true") {
      try {
        for (metrics <- composeMetrics(batchCompleted)) {
          logInfo("onBatchCompleted:" + metrics)
          getKafkaProducer().send(new ProducerRecord[String,String](cmpKafTopic, genCmpPduAsKey(), metrics))
        }
      } catch {
        // Any error, including a bad job id or a failed offset lookup, drops this batch's metrics.
        case ex:Throwable => logWarning("error:onBatchCompleted() ", ex)
      }
    }
  }

  def composeMetrics(batchCompleted: StreamingListenerBatchCompleted): Option[String] = {
    val batchInfo = batchCompleted.batchInfo
    val msg : JsonObject = new JsonObject()

    msg.addProperty("applicationId", applicationId)
    msg.addProperty("numRecords", batchInfo.numRecords)
    msg.addProperty("listenerType", "StreamingListener")
    msg.addProperty("eventtype", "metrics")
    // The job ids must parse as ints; otherwise the exception ends this batch's publishing.
    msg.addProperty("jobId", Integer.parseInt(cmpJobId))
    msg.addProperty("jobExecId", Integer.parseInt(cmpJobExecId))

    for ((name, delay) <- Seq("schedulingDelay" -> batchInfo.schedulingDelay,
        "processingDelay" -> batchInfo.processingDelay, "totalDelay" -> batchInfo.totalDelay); ms <- delay)
      msg.addProperty(name + "(ms)", ms)

    for (extraMetrics <- extraMetrics(); (k, v) <- extraMetrics)
      msg.addProperty(k, v)

    // Spark's direct Kafka stream keeps the batch's offset ranges under "offsets".
    val endOffsets = for (inputInfo <- batchInfo.streamIdToInputInfo.values;
        range <- inputInfo.metadata.getOrElse("offsets", Nil).asInstanceOf[List[OffsetRange]])
      yield (range.topic, range.partition.toString, range.untilOffset)
    addPartitionLag(msg, endOffsets)

    Some(msg.toString())
  }
}
