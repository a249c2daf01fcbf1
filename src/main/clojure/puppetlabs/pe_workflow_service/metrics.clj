;; Builds the status callback that the service registers with the status service, reporting the
;; request metrics that puppetlabs.metrics.http keeps for the service's routes.
(ns puppetlabs.pe-workflow-service.metrics
  (:require [puppetlabs.metrics.http :as http-metrics])
  (:import (com.codahale.metrics MetricRegistry)))

(defn create-status-callback-fn
  "Returns a status callback: the service is :running, and above the :critical level its status
  carries the per-route request summary, busiest routes first, and the registry's metric count."
  [http-metrics ^MetricRegistry registry]
  (fn [level]
    {:state :running
     :status (when (and http-metrics (not= :critical level))
               {:metric-count (count (.getNames registry))
                :http-metrics (:sorted-routes (http-metrics/request-summary http-metrics))})}))
