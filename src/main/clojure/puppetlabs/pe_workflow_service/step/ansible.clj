;; Runs the Ansible step of a workflow run: it creates an orchestrator task, follows that task
;; through the events sent back for it, and can stop it. The step method builds a token and
;; payload, marks the step running, posts to the orchestrator's task endpoint and saves the parsed
;; response as the step context. The event method sends node_* events to the node-events handlers
;; and maps job events to step states, returning a keyword such as :continue, :next, :stopped or
;; :failed to its caller. The stop method reads the job name from that saved context, so it can
;; only act after step has stored one.
(ns puppetlabs.pe-workflow-service.step.ansible
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.http.client.common :as http-client]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as p-workflow-runs]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.step.node-events :as node-events]
            [puppetlabs.pe-workflow-service.step.protocols.step-interface :refer [StepInterface]]
            [puppetlabs.pe-workflow-service.step.utils :as utils]
            [puppetlabs.pe-workflow-service.utils :refer [parse-json-stream]]
            [schema.core :as s])
  (:import (java.util UUID)))

;; Non-Ansible steps, and Ansible steps with no stored node output, come back unchanged. Only the
;; first row found for this run and step index is used, and its [:result :payload :output] is
;; placed under [:outputs :ansible :result].
(s/defn maybe-add-ansible-output-to-step :- s/Any
  "If the step is an Ansible step, add the Ansible output to the step"
  [db :- s/Any
   step :- schemas/WorkflowRunDBStep
   workflow-run-id :- UUID]
  (if (= (:type step) "ansible")
    (let [ansible-output (first (p-workflow-runs/get-workflow-run-nodes-step-output db
                                                                                    workflow-run-id
                                                                                    (:step_index step)))]
      (if ansible-output
        (assoc-in step [:outputs :ansible :result] (get-in ansible-output [:result :payload :output]))
        step))
    step))

;; The fields are settings passed on to the shared step utilities; none of them is changed after
;; construction.
(deftype AnsibleStep [encryption-key encryption-key-id rbac-url orchestrator-url http-client short-lived-token-duration callback-url-prefix]
  StepInterface

  (stop [this db workflow-run-id step-index]
    ;; A read-only connection is enough here, because the step row is only read to find the job
    ;; name.
    (let [step (jdbc/with-db-connection [tx db {:read-only? true}]
                 (p-workflow-runs/get-workflow-run-step tx workflow-run-id step-index))
          job-id (-> step :context :context :job :name)]
      (when job-id
        (utils/stop-job! db http-client workflow-run-id step-index job-id short-lived-token-duration rbac-url orchestrator-url encryption-key))))

  (event [this db workflow-run-id step-index event]
    (let [_ (log/debug (i18n/trs "Event for workflow-run {0} step {1} event {2}"
                                 workflow-run-id step-index (:id event)))
          actual-event-type (get-in event [:payload :event])]
      (if (contains? node-events/node-events actual-event-type)
        ;; This is a node_* event. Call the appropriate handler and return
        (let [function-to-call (case actual-event-type
                                 "node_running" node-events/handle-node-running
                                 "node_failed" node-events/handle-node-failed
                                 "node_finished" node-events/handle-node-finished)
              node-name (or (get-in event [:payload :node])
                            "placeholder-node-name")]
          ;; The handler's result is discarded, and every node event leaves the run waiting with
          ;; :continue.
          (utils/handle-event-with-retry db workflow-run-id step-index node-name function-to-call event false)
          :continue)

        ;; Handle a job event
        (do
          (log/debug (i18n/trs "Received job event {0} for workflow run {1}, step {2}."
                               actual-event-type workflow-run-id step-index))
          ;; This case has no default branch, so an event type not listed below throws an
          ;; IllegalArgumentException.
          (case actual-event-type
            ;; Ask the orchestrator for the task state. While the task
            ;; is still active keep waiting, otherwise fail the step

            "long-idle-time-check"
            (let [task-state (utils/get-task-state db http-client workflow-run-id step-index short-lived-token-duration rbac-url encryption-key)]
              ;; new, ready, running and stopping count as still active; any other value fails the
              ;; step, because the task ended without sending a finishing event.
              (if (or (= task-state "running") (= task-state "ready") (= task-state "new") (= task-state "stopping"))
                (do
                  (log/info (i18n/trs "Long idle time check event received for workflow run {0}, step {1}. Continuing to wait."
                                      workflow-run-id step-index))
                  :continue)
                (do
                  (log/info (i18n/trs "Task for workflow run {0}, step {1} has completed during idle time check, marking as failed."
                                      workflow-run-id step-index))
                  (utils/set-run-step-state! db workflow-run-id step-index "failed")
                  :failed)))

            "job_finished"
            ;; A job_finished event with no output state is treated as "finished", which marks the
            ;; step finished and returns :next.
            (let [state (get-in event [:payload :output :state] "finished")]
              (case state
                "finished" (do
                             (utils/set-run-step-state! db workflow-run-id step-index "finished")
                             :next)
                "stopped" (do
                            (log/info (i18n/trs "Task for workflow run {0}, step {1} was stopped."
                                                workflow-run-id step-index))
                            (utils/set-run-step-state! db workflow-run-id step-index "stopped")
                            :stopped)
                ;; Any other final state counts as a failure
                (do
                  (utils/set-run-step-state! db workflow-run-id step-index "failed")
                  :failed)))

            "job_aborted"
            (do
              (log/info (i18n/trs "Ansible for workflow run {0}, step {1} was aborted."
                                  workflow-run-id step-index))
              (utils/set-run-step-state! db workflow-run-id step-index "failed")
              :failed)

            "stop"
            (do
              ;; Stopping does not change the step state here; the step keeps waiting with
              ;; :continue.
              (.stop this db workflow-run-id step-index)
              :continue)


            "job_running"
            :continue

            "job_stopping"
            (do
              ;; Recording stopping keeps the idle-time check above treating the task as still
              ;; active.
              (utils/set-run-step-state! db workflow-run-id step-index "stopping")
              :continue))))))

  (step [this db workflow-run-id step-index]
    (log/debug (i18n/trs "Beginning step for workflow run {0}, step index {1}" workflow-run-id step-index))
    ;; A nil result from create-token-and-payload sends control to the failure branch below without
    ;; making any HTTP call.
    (if-let [token-and-payload (utils/create-token-and-payload db http-client rbac-url workflow-run-id step-index short-lived-token-duration callback-url-prefix encryption-key encryption-key-id :task)]
      (let [orchestrator-endpoint (str orchestrator-url "/v1/command/task")]
        ;; The step is marked running before the POST; if the request is rejected, the failure
        ;; branch replaces that state with the error.
        (utils/set-run-step-state! db workflow-run-id step-index "running")
        ;; Dereferencing blocks this thread until the orchestrator replies.
        (let [response @(http-client/post http-client
                                          orchestrator-endpoint
                                          {:headers {"Content-Type" "application/json"
                                                     "x-authentication" (:token token-and-payload)}
                                           :body (json/generate-string (:payload token-and-payload))})]
          ;; Only 202 counts as success; any other status, even 200, fails the step.
          (if (= 202 (:status response))
            (do
              (log/debug (i18n/trs "Task created successfully for step {0} of run {1}" step-index workflow-run-id))
              ;; The parsed response becomes the step context that stop later reads the job name
              ;; from.
              (utils/set-run-step-context! db workflow-run-id step-index (parse-json-stream (:body response)))
              :waiting)
            ;; The body stream is read once into a string so that both the log line and the stored
            ;; error message can use it; with no response, the client's error stands in for it.
            (let [response-body (or (some-> (:body response) slurp) (str (:error response)))]
              (log/error (i18n/trs "Failed to create task for step {0} of run {1} status: {2} reason \"{3}\""
                                   step-index workflow-run-id (:status response) response-body))
              (utils/mark-step-failed-with-error-message! db workflow-run-id step-index (i18n/trs "Task creation failed with status {0} response: \"{1}\"" (:status response) response-body))
              :failed))))
      (do
        ;; No token and payload could be created, so log the error and fail the step
        (log/error (i18n/trs "Workflow run {0} not found" workflow-run-id))
        :failed))))
