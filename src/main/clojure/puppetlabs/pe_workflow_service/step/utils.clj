;; Shared helpers for workflow-run steps. create-token-and-payload prepares a step for dispatch by
;; resolving its inputs, registering a callback with a random secret and minting a short-lived RBAC
;; token. handle-event-with-retry runs a step-event handler through create-event-handle-wrapper,
;; which turns known Postgres conflicts into a :transaction-conflict result that drives the retry
;; loop. get-task-state reads the job URL that set-run-step-context! stored under
;; [:context :context :job :id] and polls it. stop-job! asks the orchestrator to stop a job. The remaining setters each open
;; their own transaction to change step or run state.
(ns puppetlabs.pe-workflow-service.step.utils
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.http.client.common :as http-client]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.core :as ks]
            [puppetlabs.pe-workflow-service.postgres.callbacks :refer [create-callback]]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as workflow-runs]
            [puppetlabs.pe-workflow-service.postgres.workflow-tokens :refer [get-workflow-token]]
            [puppetlabs.pe-workflow-service.rbac :refer [create-token-for-use!]]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.utils :as utils]
            [schema.core :as s])
  (:import (java.sql BatchUpdateException SQLException)
           (java.util UUID)
           (org.postgresql.util PSQLException)))

;; Maximum number of retries when a transaction conflicts
(def failure-retries
  5)

;; Each input is a name mapped to {:source, :value}. Source "constant" looks the value up in the
;; run's constants and any other source looks it up in its variables, taking that entry's :value.
;; For example {:x {:source "constant" :value "c1"}} yields {:x <value of constants :c1>}. A name
;; found in neither map yields nil rather than an error.
(s/defn step-parameters->parameters
 [step :- schemas/WorkflowRunDBStep
  workflow-run :- schemas/WorkflowRunDB]
 ;; todo create parameter schemas
  (reduce (fn [m [k v]]
            (if (= "constant" (:source v))
              (assoc m k (:value (get-in workflow-run [:constants (keyword (:value v))])))
              (assoc m k (:value (get-in workflow-run [:variables (keyword (:value v))])))))
          {}
          (:inputs step)))

(s/defn get-name
  [step :- schemas/WorkflowRunDBStep]
  ;; Ansible steps named "command" or "playbook" are renamed to the matching playbook_runner task.
  ;; Every other step keeps its own :name unchanged.
  (cond
    (and (= (:type step) "ansible") (= (:name step) "command"))
    "playbook_runner::command"
    (and (= (:type step) "ansible") (= (:name step) "playbook"))
    "playbook_runner::playbook"
    :else
    (:name step)))

;; Builds the token in three steps: it finds the run's workflow id, loads that workflow's stored
;; long-lived token, and asks RBAC for a token scoped to this run and step with the given duration.
(s/defn create-short-lived-token
  [db
   http-client
   rbac-url :- s/Str
   workflow-run-id :- s/Uuid
   step-index :- s/Int
   short-lived-token-duration :- s/Str
   encryption-key :- s/Str]
  (let [workflow-id (:workflow_id (workflow-runs/get-workflow-run-by-id db workflow-run-id encryption-key))
        long-lived-token (get-workflow-token db workflow-id encryption-key)
        short-lived-token (create-token-for-use! http-client
                                                 rbac-url
                                                 long-lived-token
                                                 workflow-run-id
                                                 step-index
                                                 short-lived-token-duration)]
    ;; A falsey RBAC result is turned into an exception, so callers only ever receive a usable
    ;; token.
    (if-not short-lived-token
      (throw (IllegalStateException. (i18n/trs "Could not create necessary RBAC token for workflow run.")))
      short-lived-token)))

;; Returns nil when the run does not exist. The callback row, the step lookup and the token
;; creation all share one transaction, so if token creation throws, the transaction is rolled back
;; and no callback row remains. A step-index outside the run's steps makes nth throw.
(s/defn create-token-and-payload :- (s/maybe {:token s/Str :payload {s/Keyword s/Any} :name s/Str})
 [db
  http-client
  rbac-url :- s/Str
  workflow-run-id :- s/Uuid
  step-index :- s/Int
  short-lived-token-duration :- s/Str
  callback-url-prefix :- s/Str
  encryption-key :- s/Str
  encryption-key-id :- UUID
  name-key-binding :- s/Keyword]
 (jdbc/db-transaction*
   db
   (fn [tx]
     (when-let [workflow-run (workflow-runs/get-workflow-run-by-id tx workflow-run-id encryption-key)]
       ;; The 64-character secret is stored with the callback row and also placed in the payload's
       ;; callbacks entry, next to the URL built from that row's id.
       (let [workflow-run-steps (workflow-runs/get-workflow-run-steps tx workflow-run-id)
             step (nth workflow-run-steps step-index)
             workflow-id (:workflow_id workflow-run)
             secret (ks/rand-str 64)
             callback-id (create-callback tx workflow-id
                                          workflow-run-id step-index {}
                                          encryption-key secret encryption-key-id)
             resolved-parameters (step-parameters->parameters step workflow-run)
             callback-url (format "%s/ext/callback/%s" callback-url-prefix callback-id)]
         (log/debug (i18n/trs "Callback for workflow run {0}, step {1} \"{2}\""
                              workflow-run-id step-index callback-url))
         ;; name-key-binding lets the caller choose the key under which the task name is placed.
         ;; The description's placeholders are ordered so that the step description comes first,
         ;; for example "deploy - Workflow W run R step 2".
         (let [payload {name-key-binding (get-name step)
                        :description (i18n/trs "{2} - Workflow {0} run {1} step {3}"
                                               workflow-id
                                               workflow-run-id
                                               ;; A step without a description yields a description
                                               ;; that starts with " - Workflow".
                                               (or (:description step) "")
                                               step-index)
                        :params resolved-parameters
                        :scope (:scope step)
                        :callbacks [{:url callback-url
                                     :secret secret
                                     :all-events true}]}
               token (create-short-lived-token
                       tx
                       http-client
                       rbac-url
                       workflow-run-id
                       step-index
                       short-lived-token-duration
                       encryption-key)]
           {:token token
            :payload payload
            :name (:name step)}))))))

;; These are standard SQLSTATE codes: foreign-key violation, unique violation, transaction rollback
;; and serialization failure.
(def foreign-key-violation-code
  "23503")

(def uniqueness-violation-code
  "23505")

(def transaction-rollback-code
  "40000")

(def serialization-failure-code
  "40001")

;; Returns a readable label for the four SQLSTATEs above. Any other state is logged and the
;; original exception is rethrown, so the caller's catch treats it as a real failure instead of a
;; retryable conflict.
(defn translate-postgres-exception-codes
  [^SQLException e]
  (let [sql-state (.getSQLState e)]
    (log/debug (i18n/trs "Sql state is {0}" sql-state))
    (condp = sql-state
      uniqueness-violation-code
      "Uniqueness violation"
      foreign-key-violation-code
      "Foreign key violation"
      serialization-failure-code
      "Serialization failure"
      transaction-rollback-code
      "Transaction rollback"
      (do
        (log/info (i18n/trs "Unexpected postgres exception code {0}" sql-state))
        ;; re-throw e so other handlers can catch
        (throw e)))))

;; Calls the zero-argument body and returns its value. A PSQLException or BatchUpdateException with
;; a known SQLSTATE becomes :transaction-conflict while retries remain, and is rethrown once
;; retries reach 0. The "Retrying n out of m" count is failure-retries minus retries, so the first
;; conflict, at retries 5, logs "Retrying 0 out of 5".
(s/defn create-event-handle-wrapper
  [retries
   workflow-run-id
   event-type
   step-index
   node-name
   body]
  (try
    (log/trace (i18n/trs "Handling {3} event for workflow run {0}, step {1} node \"{2}\"" workflow-run-id step-index node-name event-type))
    (body)
    (catch PSQLException e
      (let [postgres-exception-code (translate-postgres-exception-codes e)]
        (if (zero? retries)
          ;; If we have exhausted the retries, rethrow
          (do
            (log/info (i18n/trs "SQL transaction failure {0} during {1}, retries exhausted." postgres-exception-code event-type))
            (throw e))
          ;; retry
          (do
            (log/info
              (i18n/trs "SQL transaction failure \"{0}\" during {3} updates. Retrying {1} out of {2} retries."
                        postgres-exception-code (- failure-retries retries) failure-retries event-type))
            :transaction-conflict))))
    ;; This separate clause is needed because BatchUpdateException and PSQLException are unrelated
    ;; SQLException subclasses. The handling matches the PSQLException clause.
    (catch BatchUpdateException e
      (let [postgres-exception-code (translate-postgres-exception-codes e)]
        (if (zero? retries)
          ;; If we have exhausted the retries, rethrow
          (do
            (log/info (i18n/trs "SQL transaction failure {0} during {1}, retries exhausted." postgres-exception-code event-type))
            (throw e))
          ;; retry
          (do
            (log/info
              (i18n/trs "SQL transaction failure \"{0}\" during {3}. Retrying {1} out of {2} retries."
                        postgres-exception-code (- failure-retries retries) failure-retries event-type))
            :transaction-conflict))))))

;; The handler is called as (function-to-call db run-id step-index node-name output merge?), where
;; output is the event's [:payload :output]. retries starts at 5 and counts down to 0, so the
;; handler runs at most six times. The function always returns nil, whatever the handler returned.
(s/defn handle-event-with-retry
 [db
  workflow-run-id :- UUID
  step-index :- s/Int
  node-name :- s/Str
  function-to-call
  event :- schemas/Event
  merge? :- s/Bool]
 (let [event-type (get-in event [:payload :event])]
   (loop [retries failure-retries]
     (log/trace (i18n/trs "Inside node-running retry {0}" retries))
     (let [result (create-event-handle-wrapper retries
                                               workflow-run-id
                                               event-type
                                               step-index
                                               node-name
                                               (partial function-to-call
                                                        db
                                                        workflow-run-id
                                                        step-index
                                                        node-name
                                                        (get-in event [:payload :output])
                                                        merge?))
           is-interrupted? (.isInterrupted (Thread/currentThread))]
       ;; Clause order matters. A conflict recurs only if retries remain and the thread is not
       ;; interrupted. At retries 0 the wrapper has already rethrown any conflict, so that clause
       ;; is reached only after the final attempt completed. An interrupted thread stops retrying,
       ;; and a conflict result is then dropped.
       (cond
         (and (pos? retries) (= :transaction-conflict result) (not is-interrupted?))
         (do
           (log/warn (i18n/trs "Transaction conflict when handling {3} event for workflow run {0}, step {1}, node {2}. Retrying..."
                               workflow-run-id
                               step-index
                               node-name
                               event-type))
           (recur (dec retries)))

         (zero? retries)
         (log/info (i18n/trs "Exceeded maximum retries when handling {3} event for workflow run {0}, step {1}, node {2}." workflow-run-id step-index node-name event-type))

         is-interrupted?
         (log/info (i18n/trs "Thread interrupted while handling {3} event for workflow run {0}, step {1}, node {2}." workflow-run-id step-index node-name event-type))

         :else
         (log/trace (i18n/trs "Successfully handled {3} event for workflow run {0}, step {1}, node {2}"
                              workflow-run-id
                              step-index
                              node-name
                              event-type)))))))

;; Commits the state change in its own transaction, separate from any caller's transaction.
(s/defn set-run-step-state!
  [db
   workflow-run-id :- UUID
   step-index :- s/Int
   state :- schemas/WorkflowRunStepStates]
  (jdbc/db-transaction*
    db
    (fn [tx]
      (workflow-runs/update-workflow-run-step-state!
        tx workflow-run-id step-index state))))

;; Overwrites the step's outputs with a single-message list and sets its state to "failed" in one
;; update.
(s/defn mark-step-failed-with-error-message!
  [db
   workflow-run-id
   step-index
   message]
  (jdbc/db-transaction*
   db
   (fn [tx]
     (workflow-runs/update-workflow-run-step!
       tx
       workflow-run-id
       step-index
       {:outputs {:messages [message]}
        :state "failed"}))))

;; Stores the context under :context. get-task-state later reads the job URL from its [:job :id].
(s/defn set-run-step-context!
  [db
   workflow-run-id
   step-index
   context]
  (jdbc/db-transaction*
    db
    (fn [tx]
      (workflow-runs/set-run-step-context!
        tx workflow-run-id step-index {:context context}))))

;; Polls the job only when the step has a job URL and is in "running"; every other case returns
;; "failed". On a 200 response it returns the body's :state. Any other status is logged and returns
;; "failed" without changing the step record.
(s/defn get-task-state :- (s/enum "new" "ready" "running" "stopping"
                                  "stopped" "finished" "failed")
  [db
   http-client
   workflow-run-id
   step-index
   short-lived-token-duration
   rbac-url
   encryption-key]
  ;; Get job URL from context
  (let [step (workflow-runs/get-workflow-run-step db workflow-run-id step-index)
        job-url (get-in step [:context :context :job :id])]
    (log/trace (i18n/trs "Getting task state for workflow run {0}, step {1} from {2}"
                         workflow-run-id step-index job-url))
    (if (and job-url (= "running" (:state step)))
      (try
        (let [token (create-short-lived-token db http-client
                                              rbac-url
                                              workflow-run-id
                                              step-index
                                              short-lived-token-duration
                                              encryption-key)
              ;; Get the task status from the job URL
              task-status @(http-client/get http-client
                                            job-url
                                            {:headers {"x-authentication" token
                                                       "Accept" "application/json"}})]
          (if (= 200 (:status task-status))
            (let [body (utils/parse-json-stream (:body task-status))
                  state (:state body)]
              (log/debug (i18n/trs "Task status for workflow run {0}, step {1} is {2}"
                                   workflow-run-id step-index state))
              state)
            (do
              (log/error (i18n/trs "Failed to get task status for workflow run {0}, step {1}. Status: {2} Response: \"{3}\""
                                   workflow-run-id step-index (:status task-status)
                                   ;; slurp consumes the response body so it can be logged as text.
                                   (or (some-> (:body task-status) slurp) (str (:error task-status)))))
              "failed")))
        ;; Any exception, including a failure to create the token or to make the HTTP request,
        ;; marks the step failed in the database with the exception message before "failed" is
        ;; returned.
        (catch Exception e
          (mark-step-failed-with-error-message! db workflow-run-id step-index
                                                (i18n/trs "Retrieval of task state failed with {0}"
                                                          (.getMessage e)))
          (log/error e)
          "failed"))
      (do
        (log/info (i18n/trs "Failed to get task state because job URL is missing or step is not running workflow  run {0}, step {1}"
                            workflow-run-id
                            step-index))
        "failed"))))

;; Posts {"job": job-id} to the orchestrator's stop endpoint. It returns true only on 202 and false
;; on any other status. Exceptions are logged and then rethrown to the caller.
(s/defn stop-job!
  [db
   http-client
   workflow-run-id
   step-index
   job-id
   short-lived-token-duration
   rbac-url
   orchestrator-url
   encryption-key]
  (log/info (i18n/trs "Stopping job {0} for workflow run {1}, step index {2}"
                      job-id
                      workflow-run-id
                      step-index))
  (try
    (let [token (create-short-lived-token db http-client
                                          rbac-url
                                          workflow-run-id
                                          step-index
                                          short-lived-token-duration
                                          encryption-key)
          url (str orchestrator-url "/v1/command/stop")
          response @(http-client/post http-client
                                      url
                                      {:headers {"Content-Type" "application/json"
                                                 "x-authentication" token}
                                       :body (json/generate-string {:job job-id})})]
      (if (= 202 (:status response))
        (do
          (log/info (i18n/trs "Accepted request to stop job {0} for workflow run {1}, step index {2}"
                              job-id workflow-run-id step-index))
          true)
        (do
          (log/info (i18n/trs "Failed to stop job {0} for workflow run {1}, step index {2}"
                              job-id workflow-run-id step-index))
          false)))
    (catch Exception e
      (log/error e)
      (throw e))))

;; Uses a read-only connection with no transaction. It is true only when the run status is exactly
;; "stopping".
(s/defn workflow-run-is-stopping? :- Boolean
  [db
   workflow-run-id]
  (jdbc/with-db-connection
     [tx db {:read-only? true}]
     (= "stopping" (workflow-runs/get-workflow-run-status tx workflow-run-id))))

;; Marks the run stopped and, in the same transaction, moves every "pending" step to "cancelled".
;; Steps in any other state, such as running ones, are left unchanged.
(s/defn set-workflow-run-stopped!
  [db
   workflow-run-id :- UUID]
  (jdbc/db-transaction*
    db
    (fn [tx]
      (workflow-runs/set-workflow-run-stopped tx workflow-run-id)
      (doseq [{:keys [step_index state]} (workflow-runs/get-workflow-run-steps tx workflow-run-id)]
        (when (= state "pending")
          (workflow-runs/update-workflow-run-step-state! tx workflow-run-id
                                                         step_index "cancelled"))))))
