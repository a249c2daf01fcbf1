;; Turns stored event ids into work: each event is read from the database in a read-only
;; transaction, then handed to a fixed thread pool that passes it to the event bus and deletes its
;; row. The database, pool and bus are shared by every call on the processor. Shutdown interrupts
;; the pool and waits a bounded time.
(ns puppetlabs.pe-workflow-service.event-processor
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.event-bus]
            [puppetlabs.pe-workflow-service.postgres.events :as events])
  (:import (java.util.concurrent ExecutorService Executors TimeUnit)
           (puppetlabs.pe_workflow_service.event_bus EventBus)))

(defprotocol EventProcessor
  "Protocol for processing events in the PE Workflow Service."
  (shutdown [this wait-time-in-seconds])
  (isTerminated [this])
  (processEvent [this event-id]
    "Process an event, typically by dispatching it to the appropriate handler."))

(defn- retrieve-event
  "Retrieve an event by its ID from the database."
  [db event-id]
  ;; Yields whatever get-event-by-id returns, so nil here means the id had no row.
  (jdbc/db-transaction* db #(events/get-event-by-id % event-id) {:read-only? true}))

(deftype ConcreteEventProcessor [db executor event-bus]
  EventProcessor

  (processEvent [_ event-id]
    ;; A missing event only gets logged, and nothing is submitted.
    (if-let [event (retrieve-event db event-id)]
      (do (log/debug (i18n/trs "Processing event {0}" event-id))
          (.submit ^ExecutorService executor ^Runnable (fn []
                                                         (.processEvent ^EventBus event-bus event)
                                                         (log/debug (i18n/trs "Successfully processed event {0}" event-id))
                                                         ;; The delete runs only after the bus call returns
                                                         ;; without throwing, so an event whose handling fails
                                                         ;; keeps its row.
                                                         (jdbc/db-transaction* db #(events/delete-event-by-id! % event-id)))))
      (log/info (i18n/trs "Event {0} not found in the database." event-id))))
  (isTerminated [_]
    (.isTerminated ^ExecutorService executor))
  (shutdown [_ wait-time-in-seconds]
    (log/info (i18n/trs "Stopping event processor, will wait up to {0} seconds for shutdown to complete..." wait-time-in-seconds))
    ;; shutdownNow drops queued tasks and interrupts running ones, so those events are never
    ;; deleted.
    (.shutdownNow ^ExecutorService executor)
    (when-not (.awaitTermination ^ExecutorService executor wait-time-in-seconds TimeUnit/SECONDS)
      (log/warn (i18n/trs "Event processor did not terminate within {0} seconds."
                          wait-time-in-seconds)))))

(defn create-event-processor!
  ^ConcreteEventProcessor [db event-bus thread-pool-size]
  ;; A fixed pool caps how many events are handled at once at thread-pool-size.
  (let [thread-pool (Executors/newFixedThreadPool (int thread-pool-size))]
    (->ConcreteEventProcessor db thread-pool event-bus)))
