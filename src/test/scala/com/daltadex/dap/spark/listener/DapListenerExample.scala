/*
 * Runs a local Spark job for about 30 seconds that reads one Kafka topic and has a DAP listener
 * built by the factory from the same broker list. The mode argument picks the path: "query" starts
 * a Structured Streaming query that prints values to the console, with a query listener on
 * spark.streams. Any other value runs a DStream in 5-second batches, with a streaming listener on
 * the StreamingContext. directStream also serves the DStream test.
 */
package com.daltadex.dap.spark.listener

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.spark.sql.SparkSession
import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.apache.spark.streaming.dstream.InputDStream
import org.apache.spark.streaming.kafka010.{ConsumerStrategies, KafkaUtils, LocationStrategies}

/**
 * A Spark job with a DAP listener, for 30 seconds. Arguments: the job's brokers, its input topic, and
 * the mode, query (Structured Streaming) or dstream. The spark.dap.* settings come from -D options.
 */
object DapListenerExample {
  def main(args: Array[String]): Unit = {
    // Fails with a MatchError unless exactly three arguments are given.
    val Array(brokers, topic, mode) = args
    val spark = SparkSession.builder.master("local[2]").appName("dap-listener-example").getOrCreate()
    if (mode == "query") {
      spark.streams.addListener(DapSparkStreamingListenerFactory.buildDapStreamingQueryListener(brokers))
      val query = spark.readStream.format("kafka").option("kafka.bootstrap.servers", brokers)
        .option("subscribe", topic).option("startingOffsets", "earliest").load()
        .selectExpr("CAST(value AS STRING)").writeStream.format("console").start()
      // The timed wait returns after 30000 ms even while the query still runs, so the query is
      // stopped explicitly.
      query.awaitTermination(30000)
      query.stop()
    } else {
      val ssc = new StreamingContext(spark.sparkContext, Seconds(5))
      ssc.addStreamingListener(DapSparkStreamingListenerFactory.buildDapSparkStreamingListener(brokers))
      directStream(ssc, brokers, topic).map(_.value).print()
      ssc.start()
      ssc.awaitTerminationOrTimeout(30000)
      ssc.stop()
    }
    spark.stop()
  }

  /**
   * Uses a fixed consumer group with earliest reset, so a group with no committed offsets reads
   * the topic from its start.
   */
  def directStream(ssc: StreamingContext, brokers: String, topic: String): InputDStream[ConsumerRecord[String, String]] =
    KafkaUtils.createDirectStream[String, String](ssc, LocationStrategies.PreferConsistent,
      ConsumerStrategies.Subscribe[String, String](List(topic), Map[String, Object]("bootstrap.servers" -> brokers,
        "group.id" -> "dap-listener-example", "auto.offset.reset" -> "earliest",
        "key.deserializer" -> classOf[StringDeserializer], "value.deserializer" -> classOf[StringDeserializer])))
}
