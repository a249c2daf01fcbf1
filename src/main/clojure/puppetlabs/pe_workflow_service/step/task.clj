;; Runs a workflow step that launches an orchestrator task and then reacts to the job and node
;; events that arrive for it. step builds a token and payload, marks the run step running, posts
;; the task and stores the parsed response as the step's context. event sends node events to
;; per-node handlers and job events to step state changes. stop reads the stored context back to
;; find the job to halt. The three methods share state only through the run step's database row,
;; and each returns a keyword telling the caller what to do next.
(ns puppetlabs.pe-workflow-service.step.task
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.http.client.common :as http-client]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as workflow-runs]
            [puppetlabs.pe-workflow-service.step.node-events :as node-events]
            [puppetlabs.pe-workflow-service.step.protocols.step-interface :refer [StepInterface]]
            [puppetlabs.pe-workflow-service.step.utils :as utils]
            [puppetlabs.pe-workflow-service.utils :refer [parse-json-stream]]))

;; The fields are configuration fixed at construction: URLs for token and orchestrator calls, the
;; encryption key and key id handed to token and payload creation, and the lifetime of each
;; short-lived token.
(deftype TaskStep [encryption-key
                   encryption-key-id
                   rbac-url
                   orchestrator-url
                   http-client
                   short-lived-token-duration
                   callback-url-prefix]
  StepInterface
  (stop [_ db workflow-run-id step-index]
    ;; A read-only connection is enough here because the step is only looked up; writes happen
    ;; inside stop-job!.
    (let [step (jdbc/with-db-connection [tx db {:read-only? true}]
                 (workflow-runs/get-workflow-run-step tx workflow-run-id step-index))
          job-id (get-in step [:context :context :job :name])]
      ;; With no job name in the stored context, such as before the task was created, nothing is
      ;; stopped and nil is returned.
      (when job-id
        (utils/stop-job! db http-client workflow-run-id step-index job-id short-lived-token-duration rbac-url orchestrator-url encryption-key))))

  (event [this db workflow-run-id step-index event]
    (log/debug (i18n/trs "TaskStep event for workflow-run {0} step {1} event {2}" workflow-run-id step-index (:id event)))
    (let [actual-event-type (get-in event [:payload :event])]
      ;; Both "node_errored" and "node_failed" go to the same failure handler; every node event
      ;; leaves the step waiting with :continue.
      (if (contains? node-events/node-events actual-event-type)
        (let [function-to-call (case actual-event-type
                                 "node_running" node-events/handle-node-running
                                 "node_errored" node-events/handle-node-failed
                                 "node_finished" node-events/handle-node-finished
                                 "node_skipped" node-events/handle-node-skipped
                                 "node_failed" node-events/handle-node-failed)
              node-name (or (get-in event [:payload :node]) "placeholder-node-name")]
          ;; When the payload has no :node, the fixed fallback name is used so the handler still
          ;; runs.
          (utils/handle-event-with-retry db workflow-run-id step-index node-name function-to-call event false)
          :continue)
        (do
          (log/debug (i18n/trs "Received job event {0} for workflow run {1}, step {2}. "
                               actual-event-type workflow-run-id step-index))
          (case actual-event-type
            "long-idle-time-check"
            ;; Asks the orchestrator for the task's current state; any of the four active states
            ;; keeps waiting, and any other value fails the step.
            (let [task-state (utils/get-task-state db http-client workflow-run-id step-index short-lived-token-duration rbac-url encryption-key)]
              (if (or (= task-state "running")
                      (= task-state "ready")
                      (= task-state "new")
                      (= task-state "stopping"))
                (do
                  (log/info (i18n/trs "Long idle time check event received for workflow run {0}, step {1}. Continuing to wait."
                                      workflow-run-id step-index))
                  :continue)
                (do
                  (log/info (i18n/trs "Task for workflow run {0}, step {1} has completed during idle time check, marking as failed."
                                      workflow-run-id step-index))
                  (utils/set-run-step-state! db workflow-run-id step-index "failed")
                  :failed)))

            "job_finished" (case (get-in event [:payload :output :state] "finished")
                             "finished" (do
                                          (utils/set-run-step-state! db workflow-run-id step-index "finished")
                                          :next)
                             "stopped" (do
                                         (log/info (i18n/trs "Task for workflow run {0}, step {1} was stopped."
                                                             workflow-run-id step-index))
                                         (utils/set-run-step-state! db workflow-run-id step-index "stopped")
                                         :stopped)
                             (do ;; any other final state fails the step
                               (utils/set-run-step-state! db workflow-run-id step-index "failed")
                               :failed))

            "job_aborted" (do
                            (log/info (i18n/trs "Task for workflow run {0}, step {1} was aborted."
                                                workflow-run-id step-index))
                            (utils/set-run-step-state! db workflow-run-id step-index "failed")
                            :failed)
            "stop" (do
                     ;; Stopping is requested here, but the step keeps waiting; its final state
                     ;; arrives with a later job event.
                     (.stop this db workflow-run-id step-index)
                     :continue)
            "job_running" :continue
            "job_stopping" (do
                             ;; Only recorded as stopping; the outcome is set when job_finished
                             ;; arrives with its final state.
                             (utils/set-run-step-state! db workflow-run-id step-index "stopping")
                             :continue))))))

  (step [_ db workflow-run-id step-index]
    (log/debug (i18n/trs "Beginning TaskStep step for workflow run {0}, step index {1}" workflow-run-id step-index))

    ;; A nil result means the workflow run was not found, which fails the step without calling the
    ;; orchestrator.
    (let [token-and-payload (utils/create-token-and-payload db http-client rbac-url workflow-run-id step-index
                                                            short-lived-token-duration callback-url-prefix encryption-key
                                                            encryption-key-id :task)]
      (if token-and-payload
        (let [orchestrator-endpoint (str orchestrator-url "/v1/command/task")
              _ (utils/set-run-step-state! db workflow-run-id step-index "running")
              {:keys [status] :as response} @(http-client/post http-client
                                                               orchestrator-endpoint
                                                               {:headers {"Content-Type" "application/json"
                                                                          "x-authentication" (:token token-and-payload)}
                                                                :body (json/generate-string (:payload token-and-payload))})]
          ;; Only 202 counts as success; a 200 or 400, for example, both take the failure branch.
          (if (= 202 status)
            (do (log/debug (i18n/trs "Task created successfully for step {0} of run {1}" step-index workflow-run-id))
                ;; The parsed body becomes the step context that stop later reads the job name
                ;; from.
                (utils/set-run-step-context! db workflow-run-id step-index (parse-json-stream (:body response)))
                :waiting)
            ;; The body is read to text once and used both in the log and in the stored error
            ;; message; with no response, the client's error stands in for it.
            (let [response-body (or (some-> (:body response) slurp) (str (:error response)))]
              (log/error (i18n/trs "Failed to create task for step {0} of run {1} status: {2} reason: \"{3}\""
                                   step-index workflow-run-id status response-body))
              (utils/mark-step-failed-with-error-message! db workflow-run-id step-index
                                                          (i18n/trs "Task creation failed with status {0} response: \"{1}\""
                                                                    status response-body))
              :failed)))
        (do
          (log/error (i18n/trs "Workflow run {0} not found" workflow-run-id))
          :failed)))))
