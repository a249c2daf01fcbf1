;; Stores and reads per-workflow tokens in the workflow_tokens table. Postgres encrypts each token
;; with pgp_sym_encrypt on write and decrypts it with pgp_sym_decrypt on read, so the caller's key
;; must match the key used to store that row. Every function builds its SQL with HoneySQL and runs
;; it outside a transaction. Rows are keyed by workflow id, and update and delete report success
;; only when exactly one row changed.
(ns puppetlabs.pe-workflow-service.postgres.workflow-tokens
  (:require [clojure.java.jdbc :as jdbc]
            [honey.sql :as hsql]
            [honey.sql.helpers :as sql]
            [schema.core :as s])
  (:import (java.sql Timestamp)
           (java.time Instant)
           (java.util UUID)))

(s/defn store-workflow-token!
  [db
   workflow-id :- UUID
   token :- s/Str
   expiration-time :- Instant
   encryption-key :- s/Str
   encryption-key-id :- UUID]
  (let [insert-token (hsql/format
                       (sql/values
                         (sql/insert-into :workflow_tokens)
                         [{:id              workflow-id
                           :token           (hsql/call :pgp_sym_encrypt token encryption-key "cipher-algo=aes256")
                           :expiration_time (Timestamp/from expiration-time)
                           :encryption_key_id encryption-key-id}]))]

    ;; The :return-keys option makes execute! hand back the inserted row's keys, and the id is
    ;; taken from them.
    (:id (jdbc/execute! db insert-token {:transaction? false :return-keys [:id]}))))

(s/defn get-workflow-token :- (s/maybe s/Str)
  [db
   workflow-id :- UUID
   encryption-key :- s/Str]
  (let [query (hsql/format
                (sql/where
                  (sql/from
                    (sql/select [(hsql/call :pgp_sym_decrypt :token encryption-key) :token])
                    :workflow_tokens)
                  [:= :id workflow-id]))]
    ;; Returns nil when no row has this id. A key that differs from the one used at insert makes
    ;; pgp_sym_decrypt raise an error rather than return nil.
    (:token (first (jdbc/query
                     db
                     query
                     {:transaction? false})))))

(s/defn get-tokens-expiring-before
  [db
   after-instant :- Instant
   encryption-key :- s/Str]
  (let [query (hsql/format
                (sql/where
                  (sql/from
                    (sql/select :id
                                [(hsql/call :pgp_sym_decrypt :token encryption-key) :token])
                    :workflow_tokens)
                  [:< :expiration_time (Timestamp/from after-instant)]))]
    (jdbc/query
      db
      query
      {:transaction? false})))

(s/defn update-token! :- s/Bool
  [db
   workflow-id :- UUID
   new-token :- s/Str
   expiration-time :- Instant
   encryption-key :- s/Str
   encryption-key-id :- UUID]
  (let [update-token (hsql/format
                       (sql/where
                         (sql/set
                           (sql/update :workflow_tokens)
                           {:token (hsql/call :pgp_sym_encrypt new-token encryption-key "cipher-algo=aes256")
                            :last_used_time (hsql/call :now)
                            :expiration_time (Timestamp/from expiration-time)
                            :encryption_key_id encryption-key-id})
                         [:= :id workflow-id]))]
    ;; execute! returns a sequence of update counts, so an unknown id gives 0 and the function
    ;; returns false.
    (= 1 (first (jdbc/execute! db update-token {:transaction? false})))))

(s/defn delete-token-by-id! :- s/Bool
  [db
   workflow-id :- UUID]
  (let [delete-token (hsql/format (sql/where
                                    (sql/delete-from :workflow_tokens)
                                    [:= :id workflow-id]))]
    ;; As with update, a missing id deletes nothing and the function returns false.
    (= 1 (first (jdbc/execute! db delete-token {:transaction? false})))))
