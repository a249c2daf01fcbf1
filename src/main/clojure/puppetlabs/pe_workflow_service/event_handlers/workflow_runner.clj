;; Connects workflow runs to the step proxy. Events reaching the handler built by
;; create-workflow-runner are enriched with the run's workflow and steps from Postgres, then passed
;; to the proxy's event function. start-workflow hands a run to the proxy at step 0. stop-workflow
;; marks a run as stopping, records a stop event at its current step and submits that event's id to
;; the event processor. The encryption key is needed whenever runs and workflows are read.
(ns puppetlabs.pe-workflow-service.event-handlers.workflow-runner
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.event-processor :refer [processEvent]]
            [puppetlabs.pe-workflow-service.postgres.events :as events]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :refer [get-workflow-run-by-id set-workflow-run-stopping get-workflow-current-run-step]]
            [puppetlabs.pe-workflow-service.postgres.workflows :refer [get-workflow get-workflow-steps]]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.step.protocols.step-proxy :refer [step event]]
            [schema.core :as s]))

(s/defn extract-event-information
  [db
   in-event :- schemas/Event
   encryption-key :- s/Str]
  ;; Events without a workflow run id return nil, so process-event then passes nil workflow, steps
  ;; and run id to the proxy.
  (when-let [workflow-run-id (:workflow_run_id in-event)]
    (jdbc/db-transaction*
      db
      (fn [tx]
        ;; The workflow id comes from the run, so the run must be loaded before the workflow and
        ;; its steps; all three reads share one transaction.
        (let [workflow-run (get-workflow-run-by-id tx workflow-run-id encryption-key)
              workflow-id (:workflow_id workflow-run)
              workflow (get-workflow tx workflow-id encryption-key)
              workflow-steps (get-workflow-steps tx workflow-id)
              step-index (:workflow_step_index in-event)]
          (log/trace (i18n/trs "Workflow is {0}" (pr-str workflow-run)))
          {:workflow-run-id workflow-run-id
           :workflow workflow
           :steps workflow-steps
           :step-index step-index})))))

(s/defn process-event
  [db
   step-proxy
   encryption-key :- s/Str
   in-event :- schemas/Event]

  (log/debug (i18n/trs "Workflow runner process event {0}" (pr-str in-event)))
  (let [{:keys [workflow-run-id workflow steps step-index] :as event-input}
        (extract-event-information db in-event encryption-key)]
    (log/trace (i18n/trs "event input is {0}" (pr-str event-input)))
    ;; The step index comes from the event itself, not from the stored run, so the proxy acts on
    ;; the step the event names.
    (event step-proxy db workflow steps workflow-run-id step-index in-event)))

(s/defn start-workflow
  [db
   workflow
   workflow-run-id :- schemas/WorkflowRunIdentifier
   steps :- [schemas/WorkflowDBStep]
   step-proxy]

  (log/info (i18n/trs "Starting workflow with ID: {0}" (str workflow-run-id)))
  ;; Index 0 starts the run at its first step.
  (step step-proxy db workflow steps workflow-run-id 0))

(s/defn stop-workflow
  [db
   workflow-run-id :- schemas/WorkflowRunIdentifier
   event-processor]
  (log/info (i18n/trs "Stopping workflow run {0}" workflow-run-id))
  ;; The stopping flag is committed in its own transaction before the stop event is created.
  (jdbc/db-transaction* db #(set-workflow-run-stopping % workflow-run-id))
  ;; The event id is returned from this transaction, so processEvent is only called after the stop
  ;; event has been stored.
  (let [event-id (jdbc/db-transaction*
                  db (fn [tx]
                       (let [step-index (get-workflow-current-run-step tx workflow-run-id)]
                         (events/create-event!
                          {:description (format "Stopping workflow run %s" workflow-run-id)
                           :payload {:event "stop"}
                           :workflow_step_index step-index
                           :workflow_run_id workflow-run-id}
                          tx))))]
    (processEvent event-processor event-id)))

;; handleEvent takes just the event, because db, step proxy and encryption key are bound here with
;; partial.
(s/defn create-workflow-runner :- schemas/EventHandler
  "Creates a new workflow runner that processes events in the PE Workflow Service.
   Returns an instance of the workflow runner."
  [db
   step-proxy
   encryption-key]

  {:describe "Workflow Runner"
   :handleEvent (partial process-event db step-proxy encryption-key)})
