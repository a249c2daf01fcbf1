;; Wires the workflow service into Trapperkeeper. `init` reads the `pe-workflow-service` config and
;; builds the shared pieces: an HTTP client that presents only the CA cert, a pooled Postgres
;; datasource with migrations, a step proxy, an event bus and an event processor. It then mounts
;; the API routes with request metrics and status reporting, and schedules four maintenance jobs
;; under one group keyword. `start` subscribes the workflow runner to the bus, feeds every stored
;; event id to the processor and schedules the RBAC token refresh. `stop` cancels both job groups
;; and then closes the processor, the client and the pool, all read from the `:app-config` map that
;; `init` puts in the context.
(ns puppetlabs.pe-workflow-service.service
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.comidi :as comidi]
            [puppetlabs.http.client.async :as http-async]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.jdbc-util.migration :as jdbc-migration]
            [puppetlabs.jdbc-util.pool :as jdbc-pool]
            [puppetlabs.kitchensink.json :refer [add-common-json-encoders!]]
            [puppetlabs.kitchensink.json-instant]
            [puppetlabs.kitchensink.time :as kst]
            [puppetlabs.metrics.http :as http-metrics]
            [puppetlabs.pe-workflow-service.encryption :as encryption]
            [puppetlabs.pe-workflow-service.event-bus :as event-bus]
            [puppetlabs.pe-workflow-service.event-handlers.workflow-runner :refer [create-workflow-runner]]
            [puppetlabs.pe-workflow-service.event-processor :refer [create-event-processor! processEvent shutdown]]
            [puppetlabs.pe-workflow-service.metrics :as metrics]
            [puppetlabs.pe-workflow-service.postgres.callbacks :as callbacks]
            [puppetlabs.pe-workflow-service.postgres.events :as events]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as workflow-runs]
            [puppetlabs.pe-workflow-service.rbac :refer [periodic-token-refresh!]]
            [puppetlabs.pe-workflow-service.routes :as routes]
            [puppetlabs.pe-workflow-service.step.proxy :refer [create-step-proxy]]
            [puppetlabs.trapperkeeper.services :as tk]
            [puppetlabs.trapperkeeper.services.status.status-core :as status])
  (:import (java.time LocalDate ZoneOffset ZonedDateTime)
           (java.util UUID)
           (puppetlabs.http.client.common HTTPClient)
           (puppetlabs.jdbc_util.pool PoolLifetime)
           (puppetlabs.pe_workflow_service.event_bus ConcreteEventBus)))

;; Fallback connection settings; `init` merges the `:database` config over this map, so any key
;; given in config replaces the one here.
(def default-db-spec
  {:subprotocol "postgresql"
   :subname "pe_workflow_service_test"
   :user "pe_workflow_service_test"
   :password "pe_workflow_service_test"})

;; Per-route and total limits for the unauthenticated HTTP client, overridable by
;; `:max-connections-per-route-auth` and `:max-connections-total-auth`; with both at 20 a single
;; route may take the whole pool.
(def default-connections-per-route 20)

(def default-connections-total 20)

;; 2 minutes, i.e. 120000 ms, used as the HTTP client socket timeout unless
;; `:socket-timeout-milliseconds` is set.
(def default-socket-timeout-milliseconds (kst/min->ms 2))

;; 30000 ms; serves as the Hikari connection timeout, the delayed-init wait, and the pool close
;; wait in `stop`.
(def default-db-timeout (kst/sec->ms 30))

(def default-db-check-timeout (kst/sec->ms 5))

;; Returns `{:datasource pool}`, the db-spec shape `clojure.java.jdbc` accepts, so every
;; `db-transaction*` call in this file borrows from this pool. Options derived from `db-spec` are
;; merged last, so they win over the pool name and timeouts given here.
(defn- make-db
  [db-spec migration-db-spec db-timeout check-timeout replication-mode]
  (let [hikari-options (merge {:pool-name "pe-workflow-service-service-pool"
                               :connection-timeout db-timeout
                               :connection-check-timeout check-timeout}
                              (jdbc-pool/spec->hikari-options db-spec))
        init-fn (if (= :replica replication-mode)
                  (fn [_] (log/info (i18n/trs "pe-workflow-service init-fn :replica called.")))
                  (fn [_] (log/info (i18n/trs "pe-workflow-service init-fn called."))))
        datasource (jdbc-pool/connection-pool-with-delayed-init
                    (jdbc-pool/options->hikari-config hikari-options)
                    {:migration-db migration-db-spec
                     :migration-dir "puppetlabs/pe_workflow_service/migrations"
                     :replication-mode replication-mode}
                    init-fn
                    db-timeout)]
    {:datasource datasource}))

;; Shared group id for all four maintenance jobs, letting `stop` cancel them with a single
;; `stop-jobs` call.
(def ^:private workflow-scheduled-jobs-descriptor :workflow-scheduled-jobs)

;; Defaults: run once a day (86400000 ms) and purge rows older than 30 days.
(def ^:private default-events-purge-interval-ms (kst/days->ms 1))

(def ^:private default-events-purge-age-days 30)

;; Schedules `interspaced-fn` with the configured interval, a job body and the group id. Interval
;; and age come from `:events-purge-interval-ms` and `:events-purge-age-days`.
(defn- register-event-cleanup
  [interspaced-fn db config]
  (let [interval (get config :events-purge-interval-ms default-events-purge-interval-ms)
        event-age-days (get config :events-purge-age-days default-events-purge-age-days)]
    (interspaced-fn
     interval
     (fn []
       ;; Every failure is caught and logged inside the job, so an exception does not escape into
       ;; the scheduler.
       (try
         ;; `trun` picks the singular or plural message from the count.
         (log/info (i18n/trun "Deleting events older than 1 day"
                              "Deleting events older than {0} days"
                              event-age-days))
         ;; The cutoff is a `LocalDate` in the system default zone; with the default 30 it is the
         ;; date 30 days before today, and `events/purge-old-events!` decides how rows compare to
         ;; it.
         (let [purge-threshold (.minusDays (LocalDate/now) event-age-days)
               deleted-count (jdbc/db-transaction*
                              db
                              ;; The purge runs in one transaction, and its return value is logged
                              ;; as the deleted count.
                              (fn [tx] (events/purge-old-events! tx purge-threshold)))]
           (log/info (i18n/trun "Deleted 1 old event"
                                "Deleted {0} old events"
                                deleted-count)))
         (catch Throwable e
           (log/error e (i18n/trs "Encountered an error cleaning up old events"))))) workflow-scheduled-jobs-descriptor)))

(def ^:private default-workflow-runs-purge-interval-ms (kst/days->ms 1))

(def ^:private default-workflow-runs-purge-age-days 30)

;; Same pattern as the event cleanup, for workflow runs, using `:workflow-runs-purge-interval-ms`
;; and `:workflow-runs-purge-age-days`.
(defn- register-workflow-run-cleanup
  [interspaced-fn db config]
  (let [interval (get config :workflow-runs-purge-interval-ms default-workflow-runs-purge-interval-ms)
        workflow-run-age-days (get config :workflow-runs-purge-age-days default-workflow-runs-purge-age-days)]
    (interspaced-fn
     interval
     (fn []
       (try
         (log/info (i18n/trun "Deleting workflow runs older than 1 day"
                              "Deleting workflow runs older than {0} days"
                              workflow-run-age-days))
         ;; Cutoff date computed fresh on each run; default age is 30 days.
         (let [purge-threshold (.minusDays (LocalDate/now) workflow-run-age-days)
               deleted-count
               (jdbc/db-transaction*
                db
                (fn [tx] (workflow-runs/purge-old-workflow-runs! tx purge-threshold)))]
           (log/info (i18n/trun "Deleted 1 old workflow run"
                                "Deleted {0} old workflow runs"
                                deleted-count)))
         (catch Throwable e
           (log/error e (i18n/trs "Encountered an error cleaning up old workflow runs"))))) workflow-scheduled-jobs-descriptor)))

(def ^:private default-callbacks-purge-interval-ms (kst/days->ms 1))

;; Takes no age setting; `callbacks/purge-old-callbacks!` alone decides which rows go, and only the
;; interval is configurable.
(defn- register-callbacks-cleanup
  [interspaced-fn db config]
  (let [interval (get config :callbacks-purge-interval-ms default-callbacks-purge-interval-ms)]
    (interspaced-fn
     interval
     (fn []
       (try
         (log/info (i18n/trs "Deleting callbacks for completed workflow runs"))
         (let [deleted-count (jdbc/db-transaction*
                              db
                              (fn [tx] (callbacks/purge-old-callbacks! tx)))]
           (log/info (i18n/trun "Deleted 1 old callback"
                                "Deleted {0} old callbacks"
                                deleted-count)))
         (catch Throwable e
           (log/error e (i18n/trs "Encountered an error cleaning up old callbacks"))))) workflow-scheduled-jobs-descriptor)))

;; Every `:callback-status-check-interval-ms` (default 5 minutes, 300000 ms), walks callbacks older
;; than the idle threshold one at a time. For each one it touches the last-used time and records a
;; `long-idle-time-check` event. It then either hands that event to the processor from `app-config`
;; or deletes the callback when its workflow run no longer exists.
(defn- register-callback-status-check
  [interspaced-fn db config app-config]
  (let [interval (get config :callback-status-check-interval-ms (kst/min->ms 5))
        status-threshold-minutes (get config :callback-status-threshold-minutes 120)
        event-processor (:event-processor app-config)]
    (interspaced-fn
     interval
     (fn []
       (try
         (log/info (i18n/trs "Checking for stalled workflow-runs that have not been updated in {0} minutes" status-threshold-minutes))
         ;; The threshold is fixed once per pass as a UTC instant. For example, a pass at 12:00 UTC
         ;; with the default 120 minutes looks for callbacks last used before 10:00 UTC.
         (let [stale-threshold (-> (ZonedDateTime/now ZoneOffset/UTC)
                                   (.minusMinutes status-threshold-minutes)
                                   (.toInstant))]
           ;; Each query and write below is its own transaction; reads are marked read-only. The
           ;; loop ends when the query returns nil.
           (loop [callback (jdbc/db-transaction* db
                                                 (fn [tx] (callbacks/find-oldest-in-flight-callback tx stale-threshold))
                                                 {:read-only? true})]
             (when callback
               (log/debug (i18n/trs "Callback {0} has not been used since {1}" (:id callback) (:last_used callback)))
               ;; The `recur` repeats the same query with the same threshold, so this touch is what
               ;; is relied on to stop the same callback being returned again.
               (jdbc/db-transaction* db (fn [tx] (callbacks/update-callback-last-used-time! tx (:id callback))))
               (let [workflow-run-id (:workflow_run_id callback)
                     event-id (jdbc/db-transaction* db
                                                    (fn [tx]
                                                      (events/create-event! {:description (format "Stale callback detected for workflow run %s" (:workflow_run_id callback))
                                                                             :workflow_step_index (:workflow_step_index callback)
                                                                             :payload {:event "long-idle-time-check"
                                                                                       :callback-id (:id callback)}
                                                                             :workflow_run_id workflow-run-id} tx)))
                     run-exists (jdbc/db-transaction* db (fn [tx] (workflow-runs/workflow-run-exists? tx workflow-run-id))
                                                      {:read-only? true})]
                 ;; When the run is gone, only the callback is deleted; the event row created above
                 ;; stays in the table.
                 (if run-exists
                   (processEvent event-processor event-id)
                   (jdbc/db-transaction* db (fn [tx]
                                              (callbacks/delete-callback-by-id! tx (:id callback))
                                              (log/info (i18n/trs "Workflow run {0} not found for callback ID: {1}" workflow-run-id (:id callback))))))
                 ;; Re-queries for the next oldest stale callback using the unchanged threshold.
                 (recur (jdbc/db-transaction* db
                                              (fn [tx] (callbacks/find-oldest-in-flight-callback tx stale-threshold))
                                              {:read-only? true})))))
           (log/info (i18n/trs "Done checking for stalled workflow-runs")))
         ;; One error ends the whole pass; callbacks not yet handled wait for the next interval.
         (catch Throwable e
           (log/error e (i18n/trs "Encountered an error checking for stalled workflow-runs")))))
     workflow-scheduled-jobs-descriptor)))

;; Job id for the token refresh, kept apart from the maintenance group; `stop` cancels both ids.
(def token-refresh-job-id :pe-workflow-service-token-refresh-job)

;; Marker protocol with no functions; the service exposes nothing to other services.
(defprotocol WorkflowService)

(tk/defservice pe-workflow-service
  WorkflowService
  [[:ActivityReportingService report-activity!]
   [:ConfigService get-in-config]
   [:LicenseClientService get-entitlements]
   [:MetricsService get-metrics-registry get-server-id]
   [:RbacConsumerService is-permitted? list-permitted-for subject]
   [:SchedulerService stop-jobs interspaced]
   [:StatusService register-status]
   [:WebroutingService add-ring-handler get-route]]
  ;; Builds all runtime objects and schedules the maintenance jobs, but subscribes no event
  ;; handler; that happens in `start`.
  (init [this context]
    ;; Registers the kitchensink JSON encoders before any route or job serialises data.
    (add-common-json-encoders!)
    ;; Config defaults used below: token duration `30m`, replication mode `:none` turned into a
    ;; keyword, and event processor pool size 10.
    (let [version (status/get-artifact-version "puppetlabs" "pe-workflow-service")
          config (get-in-config [:pe-workflow-service])
          rbac-url (get-in-config [:rbac-consumer :api-url])
          orchestrator-url (:orchestrator-url config)
          workflow-service-callback-url (:workflow-service-callback-url config)
          short-lived-token-duration (:short-lived-token-duration-seconds config "30m")
          ssl-config (select-keys (get-in-config [:global :certs]) [:ssl-cert :ssl-key :ssl-ca-cert])
          connection-limits {:max-connections-per-route (get config :max-connections-per-route-auth default-connections-per-route)
                             :max-connections-total (get config :max-connections-total-auth default-connections-total)}
          socket-timeout {:socket-timeout-milliseconds (get config :socket-timeout-milliseconds default-socket-timeout-milliseconds)}
          ;; only the CA cert is used, no client certificate is presented
          unauthenticated-client (http-async/create-client (merge (select-keys ssl-config [:ssl-ca-cert])
                                                                  connection-limits
                                                                  socket-timeout))
          encryption-key (first (encryption/extract-key-file (get-in-config [:pe-workflow-service :keypath])))
          db-config (:database config)
          db-timeout (:connection-timeout db-config default-db-timeout)
          db-check-timeout (:connection-check-timeout db-config default-db-check-timeout)
          db-spec (merge default-db-spec db-config)
          migration-db-spec (jdbc-migration/spec->migration-db-spec db-spec)
          replication-mode (keyword (get-in-config [:global :replication-mode] :none))
          db (make-db db-spec migration-db-spec db-timeout db-check-timeout replication-mode)
          metrics-server-id (get-server-id)
          registry (get-metrics-registry :pe-workflow-service)
          step-proxy (create-step-proxy (:key encryption-key)
                                        ;; `UUID/fromString` throws if the key file entry's `:id`
                                        ;; is not a UUID string, which aborts `init`.
                                        (UUID/fromString (:id encryption-key))
                                        rbac-url
                                        orchestrator-url
                                        unauthenticated-client
                                        short-lived-token-duration
                                        workflow-service-callback-url)
          event-bus (event-bus/create-event-bus!)
          event-processor (create-event-processor! db event-bus (:event-processor-thread-pool-size config 10))
          rbac-service (tk/get-service this :RbacConsumerService)
          api-routes (routes/api-routes {:report-activity! report-activity!
                                         :get-entitlements get-entitlements
                                         :db db
                                         :event-processor event-processor
                                         :list-permitted-for list-permitted-for
                                         :step-proxy step-proxy
                                         :api-prefix (get-route this)
                                         :unauthenticated-client unauthenticated-client
                                         :is-permitted? is-permitted?
                                         :rbac-service rbac-service
                                         :encryption-key encryption-key
                                         :rbac-service-url (get-in-config [:rbac-consumer :api-url])
                                         :get-subject subject})
          route-metadata (comidi/route-metadata api-routes)
          http-metrics (http-metrics/initialize-http-metrics! registry metrics-server-id route-metadata)
          app-config (assoc config
                            :event-bus event-bus
                            :db db
                            :event-processor event-processor
                            :step-proxy step-proxy
                            :encryption-key encryption-key
                            :unauthenticated-client unauthenticated-client)
          rbac-wrapped-handler (comidi/routes->handler api-routes)]
      ;; Logged only after every object in the `let` has been built.
      (log/info (i18n/trs "Begin init pe-workflow-service (version {0})" version))
      ;; Request metrics were initialised from the same routes' metadata, so each mounted route has
      ;; a metric.
      (add-ring-handler this (http-metrics/wrap-with-request-metrics rbac-wrapped-handler http-metrics))
      ;; Status is reported under level 1, with a callback built from the HTTP metrics and the
      ;; registry.
      (register-status "pe-workflow-service" version 1 (metrics/create-status-callback-fn http-metrics registry))
      ;; All four jobs share `workflow-scheduled-jobs-descriptor` and start on the scheduler here,
      ;; before `start` runs.
      (register-workflow-run-cleanup interspaced db config)
      (register-event-cleanup interspaced db config)
      (register-callbacks-cleanup interspaced db config)
      (register-callback-status-check interspaced db config app-config)
      (log/info (i18n/trs "Done init pe-workflow-service"))
      ;; `app-config` is the service config section plus the built objects. `start` and `stop` read
      ;; from it, including config-only keys such as `:token-refresh-interval`.
      (assoc context :app-config app-config)))

  ;; Depends on `init` having stored `:app-config` in the context.
  (start [this context]
    (log/info (i18n/trs "Begin start pe-workflow-service"))
    (let [event-bus (get-in context [:app-config :event-bus])
          db (get-in context [:app-config :db])
          encryption-key (get-in context [:app-config :encryption-key :key])
          subscriber (create-workflow-runner db
                                             (get-in context [:app-config :step-proxy])
                                             encryption-key)]
      ;; The subscriber is registered before stored events are queued, so replayed events have a
      ;; consumer.
      (.registerSubscriber ^ConcreteEventBus event-bus subscriber)
      ;; retrieve all stored events and queue them
      (let [event-processor (get-in context [:app-config :event-processor])
            event-ids (jdbc/db-transaction*
                       db
                       ;; Every stored event id is read in one read-only transaction and handed to
                       ;; the processor in the returned order.
                       (fn [tx] (events/get-all-event-ids tx))
                       {:read-only? true})]
        (if (seq event-ids)
          (do
            (log/info (i18n/trs "Queueing {0} stored events to queue" (count event-ids)))
            (doseq [event-id event-ids]
              (processEvent event-processor event-id)))
          (log/info (i18n/trs "No stored events to queue"))))
      ;; Token refresh runs every `:token-refresh-interval` ms, defaulting to 5 minutes (300000
      ;; ms), under `token-refresh-job-id`.
      (let [encryption-key (get-in context [:app-config :encryption-key])]
        (log/info (i18n/trs "Starting periodic token refresh job to run every {0} minutes"
                            (get-in context [:app-config :token-refresh-interval] 5)))
        (interspaced (get-in context [:app-config :token-refresh-interval]
                             (kst/min->ms 5))
                     #(periodic-token-refresh!
                       db
                       (get-in context [:app-config :unauthenticated-client])
                       (get-in-config [:rbac-consumer :api-url])
                       (get-in context [:app-config :token-expiration-threshold-minutes]
                               ;; Default expiration threshold: 1 day, 24 hours, 1440 minutes.
                               (kst/hours->min (kst/days->hours 1)))
                       (:key encryption-key)
                       ;; The key id is parsed into a UUID on each run of the job, inside the
                       ;; closure.
                       (UUID/fromString (:id encryption-key)))
                     token-refresh-job-id)))

    (log/info (i18n/trs "Done start pe-workflow-service"))
    context)

  ;; Order matters: scheduled jobs are stopped first so none feeds the processor or opens
  ;; connections while the pieces below are closed.
  (stop
   [this context]
   (log/info (i18n/trs "Begin stop pe-workflow-service"))
   (stop-jobs token-refresh-job-id)
   (stop-jobs workflow-scheduled-jobs-descriptor)

   (when-let [event-processor (:event-processor (get-in context [:app-config]))]
     (log/info (i18n/trs "Stopping event processor"))
     ;; The wait value is read from the app config with a default of 30; `shutdown` decides its unit.
     (shutdown event-processor (get-in context [:app-config :event-processor-shutdown-wait-time] 30))
     (log/info (i18n/trs "Done stopping event processor")))
   (when-let [client (get-in context [:app-config :unauthenticated-client])]
     (log/info "Shut down unauthenticated-http-client")
     ;; The step proxy used by event handling holds this client, so it is closed only after the
     ;; processor has stopped.
     (.close ^HTTPClient client))

   (when-let [datasource (get-in context [:app-config :db :datasource])]
     (log/info (i18n/trs "Begin closing db connections"))
     ;; The pool is closed last, waiting up to `:db-timeout` from `app-config`, or 30000 ms by
     ;; default.
     (.close-after-ready ^PoolLifetime datasource (get-in context [:app-config :db-timeout] default-db-timeout))
     (log/info (i18n/trs "Done closing db connections")))

   (log/info (i18n/trs "Done stop pe-workflow-service"))
   context))
