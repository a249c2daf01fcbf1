;; Stores workflow callbacks in the workflow_callbacks table, each tied to a workflow run and step
;; index, with its secret key encrypted in the database by pgcrypto's pgp_sym_encrypt and decrypted
;; on read with the same key. Rows read back pass through process-callback-row, so data becomes a
;; parsed map and last_used an Instant. last_used is set to now on insert and on each touch, and
;; the in-flight search orders by it to find the callback idle longest. Every statement runs with
;; :transaction? false against the given db.
(ns puppetlabs.pe-workflow-service.postgres.callbacks
  (:require [clj-uuid :as uuid]
            [clojure.java.jdbc :as jdbc]
            [honey.sql :as hsql]
            [honey.sql.helpers :as sql]
            [puppetlabs.jdbc-util.core :as jdbc-util]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [schema.core :as s])
  (:import (java.sql Timestamp)
           (java.time Instant)
           (java.util UUID)))

(s/defn create-callback :- UUID
  [db
   workflow-id :- UUID
   workflow-run-id :- UUID
   workflow-step-index :- s/Num
   data :- s/Any
   encryption-key :- s/Str
   secret-key :- s/Str
   encryption-key-id :- UUID]
  (let [insert-callback (hsql/format (-> (sql/insert-into :workflow_callbacks)
                                         ;; The id is made here as a time-ordered v7 UUID, and the
                                         ;; secret is encrypted inside the SQL, so the stored
                                         ;; column holds only ciphertext.
                                         (sql/values [{:id (uuid/v7)
                                                       :workflow_id workflow-id
                                                       :workflow_run_id workflow-run-id
                                                       :workflow_step_index workflow-step-index
                                                       :secret_key (hsql/call :pgp_sym_encrypt secret-key encryption-key "cipher-algo=aes256")
                                                       :data (jdbc-util/obj->jsonb data)
                                                       :encryption_key_id encryption-key-id
                                                       :last_used (hsql/call :now)}])))]
    ;; With :return-keys, execute! yields the inserted row's keys as a map, from which :id is
    ;; taken.
    (:id (jdbc/execute! db insert-callback {:transaction? false
                                            :return-keys [:id]}))))

;; Parses the jsonb data column and turns the last_used timestamp into an Instant.
(defn process-callback-row
  [row]
  ;; A nil row, such as an empty lookup, passes through as nil.
  (when row
    (update
     (update row :data jdbc-util/parse-jsonb-object)
     :last_used
     (fn [^Timestamp ts]
       ;; A null last_used stays nil instead of failing on .toInstant.
       (when ts
         (.toInstant ts))))))

(s/defn get-callback-by-id :- (s/maybe schemas/Callback)
  [db
   callback-id :- UUID
   encryption-key :- s/Str]
  ;; Decryption happens in the query, so a wrong encryption-key makes pgp_sym_decrypt raise an
  ;; error in the database rather than return garbage.
  (let [query (hsql/format (-> (sql/select :id
                                                    :workflow_id
                                                    :workflow_run_id
                                                    :workflow_step_index
                                                    [(hsql/call :pgp_sym_decrypt :secret_key encryption-key) :secret_key]
                                                    :data
                                                    :encryption_key_id
                                                    :last_used)
                               (sql/from :workflow_callbacks)
                               (sql/where [:= :id callback-id])))]
    ;; Ids are matched exactly, so at most one row is expected; none gives nil, which the s/maybe
    ;; return schema allows.
    (-> (jdbc/query db query {:transaction? false
                              :row-fn process-callback-row})
        first)))

(s/defn purge-old-callbacks!
  [db]
  ;; Deletes callbacks whose run has a non-null completed_on, matched through the workflow_runs
  ;; join.
  (let [query (hsql/format (-> (sql/delete-from :workflow_callbacks)
                               (sql/using :workflow_runs)
                               (sql/where [:and
                                           [:= :workflow_callbacks.workflow_run_id :workflow_runs.id]
                                           [:is-not :workflow_runs.completed_on nil]])))]
    ;; execute! returns a sequence of update counts; first is the number of rows removed.
    (-> (jdbc/execute! db query {:transaction? false})
        first)))

(s/defn find-oldest-in-flight-callback
  [db
   before-date :- Instant]
  ;; A callback qualifies only if its run is unfinished and its step index equals both the run's
  ;; current_step and a running step row of the same run.
  (let [query (hsql/format (-> (sql/from :workflow_callbacks)
                               (sql/select :*)
                               (sql/join :workflow_runs
                                         [:= :workflow_callbacks.workflow_run_id :workflow_runs.id])
                               (sql/join :workflow_run_steps
                                         [:and
                                          [:= :workflow_callbacks.workflow_run_id :workflow_run_steps.workflow_run_id]
                                          [:= :workflow_run_steps.state "running"]])
                               (sql/where [:and
                                           [:< :last_used (Timestamp/from before-date)]
                                           [:is :workflow_runs.completed_on nil]
                                           [:= :workflow_callbacks.workflow_step_index :workflow_run_steps.step_index]
                                           [:= :workflow_callbacks.workflow_step_index :workflow_runs.current_step]])
                               ;; Ascending last_used puts the longest-idle match first, and first
                               ;; keeps just that one.
                               (sql/order-by [:last_used :asc])))]
    (-> (jdbc/query db query {:transaction? false
                              :row-fn process-callback-row})
        first)))

(s/defn update-callback-last-used-time!
  [db
   callback-id :- UUID]
  ;; Setting last_used to now takes the callback out of find-oldest-in-flight-callback results
  ;; until before-date passes it again.
  (let [query (hsql/format (-> (sql/update :workflow_callbacks)
                               (sql/set {:last_used (hsql/call :now)})
                               (sql/where [:= :id callback-id])))]
    (-> (jdbc/execute! db query {:transaction? false})
        first)))

(s/defn delete-callback-by-id! :- Boolean
  [db
   callback-id]
  (let [query (hsql/format (-> (sql/delete-from :workflow_callbacks)
                               (sql/where [:= :id callback-id])))]
    ;; True only when exactly one row was deleted; an unknown id gives 0 and so false.
    (= 1
       (-> (jdbc/execute! db query {:transaction? false})
           first))))
