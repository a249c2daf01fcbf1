;; Stores and reads workflow runs, their ordered steps and per-node step results in PostgreSQL,
;; building each statement with HoneySQL and running it through clojure.java.jdbc. Creating a run
;; encrypts its constants and variables, stores them as jsonb under a freshly generated v7 UUID,
;; then writes each step as its own row keyed by run id and step index. Reading a run reverses
;; this: jsonb conversion, decryption, timestamp-to-Instant conversion and removal of nil fields.
;; Run statuses and node states are sent as PGobjects carrying the Postgres enum type names. Every
;; statement passes :transaction? false, so any atomicity across several calls has to come from the
;; transaction carried in the db argument.
(ns puppetlabs.pe-workflow-service.postgres.workflow-runs
  (:require [clj-uuid :as uuid]
            [clojure.java.jdbc :as jdbc]
            [honey.sql]
            [honey.sql.helpers :as sql]
            [puppetlabs.jdbc-util.core :as jdbc-utils]
            [puppetlabs.pe-workflow-service.encryption :as encryption]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.utils :as utils]
            [schema.core :as s])
  (:import [java.sql Timestamp]
           [java.time LocalDate]
           [java.util UUID]
           [org.postgresql.util PGobject]))

;; Whitelist for the sort column in list-workflow-runs; any other requested value falls back to
;; :name, so caller input never reaches ORDER BY directly.
(def ^:private workflow-runs-order-by-columns
  #{:name :created_on})

(def ^:private workflow-runs-jsonb-converter
  ;; Decodes the jsonb :constants and :variables columns of a run row into Clojure data.
  (jdbc-utils/jsonb-converter :constants :variables))

(defn- process-workflow-runs-row
  [row encryption-key]
  ;; Order matters: jsonb must be decoded before decryption sees the maps. created_on is assumed
  ;; present, because .toInstant on nil would throw. completed_on stays nil until the run ends, and
  ;; remove-nil-fields then drops the key.
  (-> row
      (workflow-runs-jsonb-converter)
      (cond-> (:constants row) (update :constants (fn [constants]
                                                    (-> (encryption/decrypt-constants constants encryption-key)
                                                        ;; constants without a :sensitive flag are treated as sensitive
                                                        (update-vals (fn [constant]
                                                                       ;; contains? is used rather than truthiness, so an
                                                                       ;; explicit :sensitive false survives; e.g. {"a"
                                                                       ;; {:value 1}} becomes {"a" {:value 1 :sensitive
                                                                       ;; true}}.
                                                                       (if-not (contains? constant :sensitive)
                                                                         (assoc constant :sensitive true)
                                                                         constant)))))))
      ;; Skipped when the column is absent or null, which is the case for list-workflow-runs rows
      ;; because it does not select :variables.
      (cond-> (:variables row) (update :variables #(encryption/decrypt-variables % encryption-key)))
      (update :created_on (fn [timestamp]
                            (.toInstant ^Timestamp timestamp)))
      (update :completed_on (fn [timestamp]
                              (when timestamp
                                (.toInstant ^Timestamp timestamp))))
      (utils/remove-nil-fields)))

;; Typing the PGobject with the enum name lets the driver bind the value as workflow_run_status
;; rather than as text; the schema restricts which strings are accepted.
(s/defn construct-pg-workflow-run-state
  [state :- schemas/WorkflowRunStates]
  (doto (PGobject.)
    (.setType "workflow_run_status")
    (.setValue ^String state)))

;; One prebuilt enum value per run status, created once at load time and reused by the
;; set-workflow-run-* updates.
(def workflow-run-pg-enum-types
  {:running (construct-pg-workflow-run-state "running")
   :finished (construct-pg-workflow-run-state "finished")
   :failed (construct-pg-workflow-run-state "failed")
   :stopping (construct-pg-workflow-run-state "stopping")
   :stopped (construct-pg-workflow-run-state "stopped")})

(defn- process-workflow-run
  "Processes the workflow run payload and prepares the data for insertion
   into the workflow_runs table."
  [workflow encryption-key]
  (-> workflow
      ;; Encryption happens before obj-vals->jsonb, so the jsonb columns hold the encrypted form.
      (cond-> (:constants workflow) (update :constants #(encryption/encrypt-constants % encryption-key)))
      (cond-> (:variables workflow) (update :variables #(encryption/encrypt-variables % encryption-key)))
      (utils/obj-vals->jsonb #{:variables :constants})
      ;; Steps live in workflow_run_steps, so they are removed from the run row.
      (dissoc :steps)
      ;; The id is generated here rather than by the database, and create-workflow-run! reads it
      ;; back to link the steps.
      (assoc :id (uuid/v7))))

(defn- process-workflow-run-steps
  "Processes the :steps from a workflow run payload and prepares the data
   for insertion into the workflow_run_steps table."
  [steps workflow-run-id]
  ;; step_index comes from list position starting at 0, so the third step gets index 2. Because
  ;; merge runs last, these three keys override any same-named keys in the incoming step. Every
  ;; step starts as "pending" with no outputs.
  (map-indexed
   (fn [index step]
     (-> step
         (dissoc :outputs)
         (utils/obj-vals->jsonb #{:scope :inputs})
         (merge {:workflow_run_id workflow-run-id
                 :step_index index
                 :state "pending"})))
   steps))

;;; Workflow runs

;; Inserts a workflow run and its steps; returns the generated id of the inserted run.
(s/defn create-workflow-run! :- schemas/WorkflowRunIdentifier
  [db
   data :- schemas/WorkflowRunBody
   encryption-key :- s/Str]
  ;; The run is inserted before its steps because each step row needs the run id returned by the
  ;; first insert. The two inserts share whatever transaction db carries; this function opens none.
  (let [workflow-run (process-workflow-run data encryption-key)
        insert-workflow-run (-> (sql/values
                                 (sql/insert-into :workflow_runs) [workflow-run])
                                (honey.sql/format))
        result (jdbc/execute! db insert-workflow-run {:transaction? false :return-keys ["id"]})
        steps (process-workflow-run-steps (:steps data) (:id result))
        insert-steps (-> (sql/values
                          (sql/insert-into :workflow_run_steps)
                          steps)
                         (honey.sql/format))]
    ;; The steps statement is always built, but it is only executed when there is at least one
    ;; step.
    (when (seq steps)
      (jdbc/execute! db insert-steps {:transaction? false}))
    (:id result)))

;; Updates a run step
(s/defn update-workflow-run-step!
  [db
   workflow-run-id :- UUID
   step-index :- s/Int
   step-data]
  ;; Each key of step-data becomes a column assignment, and only :scope, :inputs and :outputs are
  ;; converted to jsonb. A run id and index that match no row update nothing.
  (let [update-step (-> (sql/update :workflow_run_steps)
                        (sql/where [:and [:= :workflow_run_id workflow-run-id] [:= :step_index step-index]])
                        (sql/set (utils/obj-vals->jsonb step-data #{:scope :inputs :outputs}))
                        (honey.sql/format))]
    (jdbc/execute! db update-step {:transaction? false})))

;; Updates the state of a run step
(s/defn update-workflow-run-step-state!
  [db
   workflow-run-id :- UUID
   step-index :- s/Int
   state :- schemas/WorkflowRunStepStates]
  (let [update-step (-> (sql/update :workflow_run_steps)
                        (sql/where [:and [:= :workflow_run_id workflow-run-id] [:= :step_index step-index]])
                        ;; Stored as the plain state string, unlike run status, which uses a
                        ;; PGobject enum.
                        (sql/set {:state state})
                        (honey.sql/format))]
    (jdbc/execute! db update-step {:transaction? false})))

;; Decodes the four jsonb columns of a step row.
(def step-row-jsonb-converter
  (jdbc-utils/jsonb-converter :inputs :outputs :scope :context))

(s/defn process-workflow-run-steps-row :- schemas/WorkflowRunDBStep
  [row]
  (-> (step-row-jsonb-converter row)
      (utils/remove-nil-fields)))

(s/defn get-workflow-run-steps :- [schemas/WorkflowRunDBStep]
  [db
   workflow-run-id :- UUID]
  (let [query (-> (sql/select :*)
                  (sql/from :workflow_run_steps)
                  (sql/where [:= :workflow_run_id workflow-run-id])
                  ;; Sorting by step_index returns the steps in execution order.
                  (sql/order-by :step_index)
                  (honey.sql/format))]
    (jdbc/query db query {:transaction? false :row-fn process-workflow-run-steps-row})))

;; Get a specified run-step from the workflow_run_steps table
(s/defn get-workflow-run-step
  [db
   workflow-run-id :- UUID
   step-index :- s/Int]
  (let [query (-> (sql/select :*)
                  (sql/from :workflow_run_steps)
                  (sql/where [:and
                              [:= :workflow_run_id workflow-run-id]
                              [:= :step_index step-index]])
                  (honey.sql/format))]
    ;; Returns nil when no step has that run id and index.
    (first (jdbc/query db query {:transaction? false :row-fn process-workflow-run-steps-row}))))

;; Get the current run-step from a workflow run
(s/defn get-workflow-current-run-step
  [db
   workflow-run-id :- UUID]
  (let [query (-> (sql/select :current_step)
                  (sql/from :workflow_runs)
                  (sql/where [:= :id workflow-run-id])
                  (honey.sql/format))]
    (:current_step (first (jdbc/query db query {:transaction? false})))))

;; Set the current run-step for a workflow run
(s/defn set-workflow-current-run-step
  [db
   workflow-run-id :- UUID
   step-index :- s/Int]
  (let [update-step (-> (sql/update :workflow_runs)
                        ;; current_step holds a step index as used in
                        ;; workflow_run_steps.step_index.
                        (sql/set {:current_step step-index})
                        (sql/where [:= :id workflow-run-id])
                        (honey.sql/format))]
    (jdbc/execute! db update-step {:transaction? false})))

;; Updates a workflow's run status to finished
(s/defn set-workflow-run-complete
  [db
   workflow-run-id :- UUID]
  (let [update-step (-> (sql/update :workflow_runs)
                        ;; HoneySQL renders the :run-status key as the run_status column.
                        ;; completed_on is taken from the database clock via now().
                        (sql/set {:run-status (:finished workflow-run-pg-enum-types)
                                  :completed_on (honey.sql/call :now)})
                        (sql/where [:= :id workflow-run-id])
                        (honey.sql/format))]
    (jdbc/execute! db update-step {:transaction? false})))

;; Updates a workflow's run status to stopped
(s/defn set-workflow-run-stopped
  [db
   workflow-run-id :- UUID]
  (let [update-step (-> (sql/update :workflow_runs)
                        ;; A stopped run counts as completed, so completed_on is set just as for
                        ;; finished.
                        (sql/set {:run-status (:stopped workflow-run-pg-enum-types)
                                  :completed_on (honey.sql/call :now)})
                        (sql/where [:= :id workflow-run-id])
                        (honey.sql/format))]
    (jdbc/execute! db update-step {:transaction? false})))

;; Updates a workflow's run status to stopping
(s/defn set-workflow-run-stopping
  [db
   workflow-run-id :- UUID]
  (let [update-step (-> (sql/update :workflow_runs)
                        ;; completed_on is left untouched because a stopping run has not ended yet.
                        (sql/set {:run-status (:stopping workflow-run-pg-enum-types)})
                        (sql/where [:= :id workflow-run-id])
                        (honey.sql/format))]
    (jdbc/execute! db update-step {:transaction? false})))

;; Updates a workflow's run status to failed
(s/defn set-workflow-run-failed
  [db
   workflow-run-id :- UUID]
  (let [update-step (-> (sql/update :workflow_runs)
                        ;; A failed run also gets its completion time from the database's now().
                        (sql/set {:run-status (:failed workflow-run-pg-enum-types)
                                  :completed_on (honey.sql/call :now)})
                        (sql/where [:= :id workflow-run-id])
                        (honey.sql/format))]
    (jdbc/execute! db update-step {:transaction? false})))

;; Retrieve a workflow run by ID, or nil if none found
(s/defn get-workflow-run-by-id :- (s/maybe schemas/WorkflowRunDB)
  [db
   workflow-run-id :- UUID
   encryption-key :- s/Str]
  (let [query (-> (sql/select :*)
                  (sql/from :workflow_runs)
                  (sql/where [:= :id workflow-run-id])
                  (honey.sql/format))]
    ;; Each row is decrypted with the supplied key; without a matching row the result is nil.
    (first (jdbc/query db query {:transaction? false :row-fn #(process-workflow-runs-row % encryption-key)}))))

;; Returns a boolean indicating if the given workflow run exists or not
(s/defn workflow-run-exists?
  [db
   workflow-run-id :- UUID]
  (let [query (-> (sql/select :id)
                  (sql/from :workflow_runs)
                  (sql/where [:= :id workflow-run-id])
                  (honey.sql/format))]
    ;; Only the id column is read, since just the presence of a row matters.
    (not (nil? (first (jdbc/query db query {:transaction? false}))))))

;; Retrieves the run_status of a workflow run. Returns nil if the run is not found.
(s/defn get-workflow-run-status
  [db
   workflow-run-id :- UUID]
  (let [query (-> (sql/select :run_status)
                  (sql/from :workflow_runs)
                  (sql/where [:= :id workflow-run-id])
                  (honey.sql/format))]
    ;; Gives the status as returned by the driver, or nil when no row matches.
    (:run_status (first (jdbc/query db query {:transaction? false})))))

;; List workflow runs that match the criteria given in `pagination`:
;;   `order_by` => a sort field
;;   `order` => the sort direction
;;   `limit` => maximum number of records to return; no limit unless positive
;;   `offset` => number of records to skip
(s/defn list-workflow-runs
  [tx
   pagination
   permitted-workflows
   encryption-key :- s/Str]
  ;; if we don't provide a valid order-by column, default to name
  (let [order-by (if (contains? workflow-runs-order-by-columns (:order_by pagination))
                   (:order_by pagination)
                   :name)
        total-query (-> (sql/select :%count.*)
                        ;; The count query applies the same permission filter as the page query but
                        ;; no limit or offset, so :total is the full number of visible runs.
                        (sql/from :workflow_runs)
                        ;; A "*" entry in permitted-workflows means no filtering; otherwise only
                        ;; runs whose workflow_id is in the list are counted.
                        (cond-> (not (contains? (set permitted-workflows) "*"))
                          (sql/where [:in :workflow_id permitted-workflows]))
                        (honey.sql/format))
        total-result (jdbc/query tx total-query {:transaction? false})
        query (-> (sql/select :id  :name :description :created_by :created_on :completed_on :workflow_id :current_step :run_status)
                  ;; :constants and :variables are not selected, so process-workflow-runs-row skips
                  ;; decryption for listed rows.
                  (sql/from :workflow_runs)
                  ;; The direction comes straight from pagination, paired with the whitelisted
                  ;; column.
                  (sql/order-by [order-by (:order pagination)])
                  (cond->
                   ;; A limit of 0 or less adds no LIMIT clause, so every matching row after the
                   ;; offset is returned.
                   (pos? (:limit pagination)) (sql/limit (:limit pagination))
                   (not (contains? (set permitted-workflows) "*")) (sql/where [:in :workflow_id permitted-workflows]))
                  ;; The offset is always applied; e.g. offset 20 with limit 10 returns rows 21 to
                  ;; 30 in the chosen order.
                  (sql/offset (:offset pagination))
                  (honey.sql/format))]
    {:items (jdbc/query tx query {:transaction? false :row-fn #(process-workflow-runs-row % encryption-key)})
     :total (:count (first total-result))}))

;; Deletes a workflow run from the database
(s/defn delete-workflow-run!
  [db
   workflow-run-id :- UUID]
  (let [delete-run (-> (sql/delete-from :workflow_runs)
                       ;; Deletes at most the rows with this id and returns the jdbc update-count
                       ;; result.
                       (sql/where [:= :id workflow-run-id])
                       (honey.sql/format))]
    (jdbc/execute! db delete-run {:transaction? false})))

;; Deletes workflow runs completed before the supplied date
(s/defn purge-old-workflow-runs!
  [db
   purge-date :- LocalDate]
  (let [query (-> (sql/delete-from :workflow_runs)
                  ;; Runs with a null completed_on never satisfy the comparison, so runs still in
                  ;; progress are never purged.
                  (sql/where [:< :completed_on purge-date])
                  (honey.sql/format))]
    ;; The first element of execute!'s result is the number of deleted rows.
    (first (jdbc/execute! db query {:transaction? false}))))

(s/defn construct-pg-workflow-run-node-state
  [state :- schemas/WorkflowStepNodeState]
  ;; Same technique as construct-pg-workflow-run-state, but for the workflow_run_node_state enum.
  (doto (PGobject.)
    (.setType "workflow_run_node_state")
    (.setValue ^String state)))

;; Prebuilt node-state enum values looked up by update-workflow-run-step-node! from the state
;; string.
(def workflow-run-node-state-pg-enum-types
  {:running (construct-pg-workflow-run-node-state "running")
   :finished (construct-pg-workflow-run-node-state "finished")
   :failed (construct-pg-workflow-run-node-state "failed")
   :skipped (construct-pg-workflow-run-node-state "skipped")})

;; Get a specified run-step-node from the workflow_run_step_nodes table
(s/defn get-workflow-run-step-node
  [db
   workflow-run-id :- UUID
   step-index :- s/Int
   node-name :- s/Str]
  (let [query (-> (sql/select :*)
                  (sql/from :workflow_run_step_nodes)
                  (sql/where [:and
                              [:= :workflow_run_id workflow-run-id]
                              [:= :step_index step-index]
                              [:= :node_name node-name]])
                  (honey.sql/format))]
    ;; Decodes the jsonb result column; returns nil when the node has no row for this step.
    (first (jdbc/query db query {:transaction? false :row-fn (jdbc-utils/jsonb-converter :result)}))))

;; Get all nodes of a run step
(s/defn get-workflow-run-nodes-step-output
  [db
   workflow-run-id :- UUID
   step-index :- s/Int]
  (let [query (-> (sql/select :*)
                  (sql/from :workflow_run_step_nodes)
                  (sql/where [:and
                              [:= :workflow_run_id workflow-run-id]
                              [:= :step_index step-index]])
                  (honey.sql/format))]
    ;; Returns every node row for the step, in no particular order because no ORDER BY is applied.
    (jdbc/query db query {:transaction? false :row-fn (jdbc-utils/jsonb-converter :result)})))

;; Update or insert a run step node with the specified state and output
(s/defn update-workflow-run-step-node!
  [db
   workflow-run-id :- UUID
   step-index :- s/Int
   node-name :- s/Str
   node-state :- schemas/WorkflowStepNodeState
   output :- s/Any]
  ;; The stored row is read first to decide whether to write. A missing row with a new state of
  ;; "running" is inserted; a stored "running" followed by "finished" is updated; a stored
  ;; "finished" followed by "running" is ignored. A node can move from "finished" to "failed"
  ;; because any differing terminal state is written.
  (let [current-state (get-workflow-run-step-node db workflow-run-id step-index node-name)
        ;; Only update the run step node if the new state differs from the stored one and:
        ;; - the new state is 'failed', 'finished' or 'skipped'
        ;; - or the old state is nil and the new state is 'running'
        should-update (and
                       (not (= (:state current-state) node-state))
                       (or
                        (= "failed" node-state)
                        (= "finished" node-state)
                        (= "skipped" node-state)
                        (and
                         (= "running" node-state)
                         (nil? (:state current-state)))))]
    (when should-update
      ;; The string state is mapped to its enum PGobject. A nil output is stored as an empty JSON
      ;; object.
      (let [effective-state (get workflow-run-node-state-pg-enum-types (keyword node-state))
            effective-result (jdbc-utils/obj->jsonb (or output {}))
            update-step (-> (sql/upsert (sql/values (sql/insert-into :workflow_run_step_nodes)
                                                    [{:workflow_run_id workflow-run-id
                                                      :step_index step-index
                                                      :node_name node-name
                                                      :state effective-state
                                                      :result effective-result}])
                                        ;; The conflict target is the (run, step, node) triple, so
                                        ;; a second write for the same node replaces its state and
                                        ;; result instead of adding a row.
                                        (sql/do-update-set
                                         (sql/on-conflict :workflow_run_id :step_index :node_name)
                                         {:state effective-state :result effective-result})))]
        ;; When should-update is false nothing is executed and the function returns nil.
        (jdbc/execute! db (honey.sql/format update-step) {:transaction? false})))))

;; Updates the context field (execution context) for a workflow step
(s/defn set-run-step-context!
  [db
   workflow-run-id :- UUID
   step-index :- s/Int
   context :- s/Any]
  (let [update-step (-> (sql/update :workflow_run_steps)
                        (sql/where [:and [:= :workflow_run_id workflow-run-id] [:= :step_index step-index]])
                        ;; The whole context value replaces the stored jsonb. A run id and index
                        ;; that match no row update nothing.
                        (sql/set {:context (jdbc-utils/obj->jsonb context)}))]
    (jdbc/execute! db (honey.sql/format update-step) {:transaction? false})))
