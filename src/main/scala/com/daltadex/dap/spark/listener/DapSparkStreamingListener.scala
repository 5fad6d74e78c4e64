package com.daltadex.dap.spark.listener

import org.apache.spark.streaming.kafka010.OffsetRange
import org.apache.spark.streaming.scheduler.StreamingListenerBatchCompleted

/**
 * Spark (DStream) streaming listener; publishes the metrics of each completed batch.
 * @constructor
 * @param jobkafbrokers : the job kafka broker for which the streaming job is consuming from;  <br>
 * This is used to read the LatestOffset;
 */
class DapSparkStreamingListener(jobkafbrokers: String) extends DapStreamingQueryListener(jobkafbrokers) {

  override def onBatchCompleted(batchCompleted: StreamingListenerBatchCompleted): Unit =
    publish(composeMetrics(batchCompleted))

  def composeMetrics(batchCompleted: StreamingListenerBatchCompleted): Option[String] = {
    val batchInfo = batchCompleted.batchInfo
    val msg = newMetricsMsg(batchInfo.numRecords, "StreamingListener")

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
