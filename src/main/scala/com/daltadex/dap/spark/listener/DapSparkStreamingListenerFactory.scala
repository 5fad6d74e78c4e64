/*
 * Each call builds a new listener, one for DStream scheduler events and one for Structured
 * Streaming queries, passing the bootstrap-servers string through unchanged.
 */
package com.daltadex.dap.spark.listener

import org.apache.spark.sql.streaming.StreamingQueryListener
import org.apache.spark.streaming.scheduler.StreamingListener

object DapSparkStreamingListenerFactory {
  def buildDapSparkStreamingListener(consumerBootstrapServers: String): StreamingListener =
    new DapSparkStreamingListener(consumerBootstrapServers)

  def buildDapStreamingQueryListener(consumerBootstrapServers: String): StreamingQueryListener =
    new DapStreamingQueryListener(consumerBootstrapServers)
}
