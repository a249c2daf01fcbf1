;; Runs a workflow step as an orchestrator plan job and follows it to completion. `step` posts a
;; plan_run command with a short-lived token, marks the step running and saves the orchestrator
;; reply as the step context. `event` then handles each incoming event: node events go to the
;; node-events handlers, plan_finished and plan_failed store the plan output and set a final state,
;; out_message appends a message, and long-idle-time-check polls the orchestrator through
;; get-plan-state. The returned keyword (:waiting, :continue, :next, :stopped, :failed, :done)
;; tells the caller how the run proceeds, while step state strings are written to the database.
(ns puppetlabs.pe-workflow-service.step.plan
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.http.client.common :as http-client]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as workflow-runs]
            [puppetlabs.pe-workflow-service.step.node-events :as node-events]
            [puppetlabs.pe-workflow-service.step.protocols.step-interface :refer [StepInterface]]
            [puppetlabs.pe-workflow-service.step.utils :as utils]
            [puppetlabs.pe-workflow-service.utils :refer [parse-json-stream]]
            [schema.core :as s]))

;; Yields the orchestrator's plan job state, read from the "/v1/plan_jobs/<name>" endpoint, where
;; the name comes from the step's [:context :context :name]. Every other path returns "failure": a missing
;; name, a step not in "running", a non-200 reply or a thrown exception.
(s/defn get-plan-state :- (s/enum "pending" "running" "success" "failure")
  [db
   http-client
   workflow-run-id
   step-index
   short-lived-token-duration
   rbac-url
   encryption-key
   orchestrator-url]
  (let [step (workflow-runs/get-workflow-run-step db workflow-run-id step-index)
        plan-id (get-in step [:context :context :name])]
    (log/trace (i18n/trs "Getting plan state for workflow run {0}, step {1} from {2}"
                         workflow-run-id step-index plan-id))
    (try
      ;; Both checks must pass. For example, a step already in "stopping" returns "failure" here,
      ;; which the long-idle-time-check handler turns into a "failed" step.
      (if (and plan-id
               (= "running" (:state step)))
        ;; A fresh token scoped to this run and step is minted on each poll.
        (let [token (utils/create-short-lived-token db http-client rbac-url workflow-run-id step-index short-lived-token-duration encryption-key)
              effective-url (str orchestrator-url "/v1/plan_jobs/" plan-id)]
          (log/trace (i18n/trs "Effective URL for workflow run {0}, step {1} : {2}" workflow-run-id step-index effective-url))
          ;; Dereferencing blocks until the orchestrator answers.
          (let [plan-status @(http-client/get http-client effective-url {:headers {"x-authentication" token
                                                                                   "Accept" "application/json"}})]
            (if (= 200 (:status plan-status))
              (let [body (parse-json-stream (:body plan-status))
                    state (:state body)]
                (log/debug (i18n/trs "Plan state for workflow run {0}, step {1} is {2}" workflow-run-id step-index state))
                state)
              (do
                (log/error (i18n/trs "Failed to get plan status for workflow run {0}, step {1}. Status: {2} Response: \"{3}\""
                                     workflow-run-id step-index (:status plan-status) (or (some-> (:body plan-status) slurp) (str (:error plan-status)))))
                "failure"))))
        (do
          (log/info (i18n/trs "Failed to get plan state because job URL is missing or step is not running for workflow run {0}, step {1}"
                              workflow-run-id step-index))
          "failure"))
      ;; Covers token creation, the HTTP call and JSON parsing. The error text is also recorded on
      ;; the step before "failure" is returned.
      (catch Exception e
        (utils/mark-step-failed-with-error-message! db workflow-run-id step-index (i18n/trs "Retrieval of plan state failed with {0}" (.getMessage e)))
        (log/error e)
        "failure"))))

;; Replaces [:outputs :plan] with the event's payload output and leaves other output keys such as
;; :messages untouched. A missing output stores nil. The read and the write share one
;; repeatable-read transaction, and only the :outputs key is passed to the update.
(s/defn capture-job-output
  [db
   workflow-run-id
   step-index
   event]
  (jdbc/with-db-transaction [tx db {:isolation :repeatable-read}]
    (let [current-step-state (workflow-runs/get-workflow-run-step tx workflow-run-id step-index)
          updated-state (assoc-in current-step-state [:outputs :plan] (get-in event [:payload :output]))]
      (workflow-runs/update-workflow-run-step! tx
                                               workflow-run-id
                                               step-index
                                               (select-keys updated-state [:outputs]))
      (log/info (i18n/trs "Plan \"{0}\" stored output for workflow run {1}, step {2}."
                           ;; The action name appears only in the log line and falls back to
                           ;; "unknown".
                           (get-in event [:payload :action-name] "unknown")
                           workflow-run-id step-index)))))

;; Appends the event's message to [:outputs :messages] within one repeatable-read transaction.
;; Missing messages start from an empty vector, so the first event stores [msg]. With stored ["a"],
;; a new "b" gives ["a" "b"].
(s/defn capture-out-message
  [db
   workflow-run-id
   step-index
   event]
  (jdbc/with-db-transaction [tx db {:isolation :repeatable-read}]
    (let [current-step-state (workflow-runs/get-workflow-run-step tx workflow-run-id step-index)
          updated-state (assoc-in current-step-state [:outputs :messages] (conj (vec (get-in current-step-state [:outputs :messages] []))
                                                                                (get-in event [:payload :output :message])))]
      (workflow-runs/update-workflow-run-step! tx
                                               workflow-run-id
                                               step-index
                                               (select-keys updated-state [:outputs]))
      (log/info (i18n/trs "Plan \"{0}\" stored message for workflow run {1}, step {2}."
                           (get-in event [:payload :action-name] "unknown")
                           workflow-run-id step-index)))))

;; The fields are configuration passed through to the utils calls for token creation, job stop and
;; plan start.
(deftype PlanStep [encryption-key encryption-key-id rbac-url
                   orchestrator-url http-client short-lived-token-duration callback-url-prefix]
  StepInterface
  ;; Reads the job name from [:context :context :name] over a read-only connection. The step moves
  ;; to "stopping" only when a name exists and stop-job! returns truthy. The move to "stopped"
  ;; happens later, when plan_finished arrives.
  (stop [this db workflow-run-id step-index]
    (let [step (jdbc/with-db-connection [tx db {:read-only? true}]
                 (workflow-runs/get-workflow-run-step tx workflow-run-id step-index))
          job-id (get-in step [:context :context :name])]
      (when (and job-id
                 (utils/stop-job! db http-client workflow-run-id step-index job-id short-lived-token-duration rbac-url orchestrator-url encryption-key))
        (utils/set-run-step-state! db workflow-run-id step-index "stopping"))))
  (event [this db workflow-run-id step-index event]
    (log/debug (i18n/trs "PlanStep event for workflow-run {0} step {1} event {2}"
                          workflow-run-id step-index (:id event)))
    (let [actual-event-type (get-in event [:payload :event])]
      ;; Node events always return :continue. Their work goes through the retrying handler under
      ;; the event's node name.
      (if (contains? node-events/node-events actual-event-type)
        (let [function-to-call (case actual-event-type
                                      "node_running" node-events/handle-node-running
                                      "node_failed" node-events/handle-node-failed
                                      "node_finished" node-events/handle-node-finished)
              node-name (or (get-in event [:payload :node]) "placeholder-node-name")] ;; falls back to a placeholder when the event names no node
          (utils/handle-event-with-retry db workflow-run-id step-index node-name function-to-call event true)
          :continue)
        ;; case has no default clause, so any event type not listed throws
        ;; IllegalArgumentException. A "stop" event calls this step's own stop and keeps waiting.
        (case actual-event-type
          "long-idle-time-check"
          (let [plan-state (get-plan-state db http-client workflow-run-id step-index short-lived-token-duration rbac-url encryption-key orchestrator-url)]
            ;; Only "running" and "pending" keep waiting. Any other result, "success" included,
            ;; sets the step to "failed" and ends the flow with :done.
            (if (or (= plan-state "running") (= plan-state "pending"))
              (do
                (log/debug (i18n/trs "Plan state for workflow run {0}, step {1} is {2}, continuing to wait" workflow-run-id step-index plan-state))
                :continue)
              (do
                (log/info (i18n/trs "Plan for workflow run {0}, step {1} is no longer running or pending, current state: {2}. Marking flow as done." workflow-run-id step-index plan-state))
                (utils/set-run-step-state! db workflow-run-id step-index "failed")
                :done)))
          "plan_finished"
          (do
            ;; Output is stored before the state changes, so a finished or stopped step already
            ;; carries its plan output.
            (capture-job-output db workflow-run-id step-index event)
            ;; The state is re-read to see whether stop ran meanwhile. "stopping" becomes "stopped"
            ;; with :stopped; anything else becomes "finished" with :next.
            (let [step (workflow-runs/get-workflow-run-step db workflow-run-id step-index)
                  state (:state step)]
              (if (= state "stopping")
                (do
                  (utils/set-run-step-state! db workflow-run-id step-index "stopped")
                  :stopped)
                (do
                  (utils/set-run-step-state! db workflow-run-id step-index "finished")
                  :next))))
          "apply_start" :continue
          "apply_prep_start" :continue
          "job_finished" :continue
          "job_running" :continue
          "command_start" :continue
          "stop" (do (.stop this db workflow-run-id step-index)
                     :continue)
          "task_start" :continue
          "upload_start" :continue
          "out_message" ;; each message is appended to the step outputs
          (do
            (capture-out-message db workflow-run-id step-index event)
            :continue)
          "plan_failed"
          (do
            ;; Failed plans still keep their output for inspection before the step is marked
            ;; failed.
            (capture-job-output db workflow-run-id step-index event)
            (utils/set-run-step-state! db workflow-run-id step-index "failed")
            :failed)))))
  ;; Starts the plan. A nil token-and-payload is logged as a missing run and returns :failed
  ;; without contacting the orchestrator.
  (step [this db workflow-run-id step-index]
    (log/debug (i18n/trs "Beginning PlanStep for workflow run {0}, step index {1}" workflow-run-id step-index))
    (if-let [token-and-payload (utils/create-token-and-payload db http-client rbac-url workflow-run-id step-index short-lived-token-duration callback-url-prefix encryption-key encryption-key-id :plan_name)]
      (let [orchestrator-endpoint (str orchestrator-url "/v1/command/plan_run")]
        ;; The state is set before posting, because get-plan-state only queries steps in "running".
        (utils/set-run-step-state! db workflow-run-id step-index "running")
        (let [response @(http-client/post http-client
                                          orchestrator-endpoint
                                          {:headers {"Content-Type" "application/json"
                                                     "x-authentication" (:token token-and-payload)}
                                           :body (json/generate-string (:payload token-and-payload))})]
          ;; Only 202 counts as accepted. Its parsed body becomes the step context, which later
          ;; lookups read the plan name from.
          (if (= 202 (:status response))
            (do
              (log/debug (i18n/trs "Plan created successfully for step {0} of run {1}" step-index workflow-run-id))
              (utils/set-run-step-context! db workflow-run-id step-index (parse-json-stream (:body response)))
              :waiting)
            ;; The body is read once and reused for both the log line and the error stored on the
            ;; step; with no response, the client's error stands in for it.
            (let [response-body (or (some-> (:body response) slurp) (str (:error response)))]
              (log/error (i18n/trs "Failed to create plan for step {0} of run {1} status: {2} reason: \"{3}\"" step-index workflow-run-id (:status response) response-body))
              (utils/mark-step-failed-with-error-message! db workflow-run-id step-index (i18n/trs "Plan creation failed with status {0} response: \"{1}\"" (:status response) response-body))
              :failed))))
      (do
        (log/error (i18n/trs "Workflow run {0} not found" workflow-run-id))
        :failed))))
