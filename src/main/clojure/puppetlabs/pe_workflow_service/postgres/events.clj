;; Stores and reads workflow events in a Postgres events table through clojure.java.jdbc and
;; HoneySQL. Creation converts the payload to jsonb and assigns a time-ordered v7 UUID before
;; inserting. Reads pass rows through convert-event-row to turn jsonb and SQL timestamps back into
;; Clojure values. Other functions delete one event, list ids oldest first, and purge old rows.
(ns puppetlabs.pe-workflow-service.postgres.events
  (:require [clj-uuid :as uuid]
            [clojure.java.jdbc :as jdbc]
            [honey.sql :as hsql]
            [honey.sql.helpers :as sql]
            [puppetlabs.jdbc-util.core :as jdbc-util]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [schema.core :as s])
  (:import (java.sql Timestamp)
           (java.time LocalDate)
           (java.util UUID)))

(s/defn create-event! :- UUID
  [event :- schemas/EventSubmission db]
  (let [updated-event (-> event
                          (update :payload jdbc-util/obj->jsonb)
                          ;; A v7 UUID embeds creation time, so ids sort roughly in insertion
                          ;; order.
                          (assoc :id (uuid/v7)))]
    (jdbc/db-transaction* db
                          (fn [tx]
                            (let [insert-event (hsql/format (sql/values (sql/insert-into :events)
                                                                        [updated-event]))]
                              ;; :transaction? false stops a nested transaction, since
                              ;; db-transaction* already wraps this insert.
                              (:id (jdbc/execute! tx insert-event
                                                  {:transaction? false :return-keys [:id]})))))))

(s/defn convert-event-row :- (s/maybe schemas/Event)
  [row]
  ;; A missing row (nil) yields nil, matching the s/maybe return schema.
  (when row
    (-> row
        (update :payload jdbc-util/parse-jsonb-object)
        (update :created_on #(.toInstant ^Timestamp %)))))

(s/defn get-event-by-id :- (s/maybe schemas/Event)
  [db event-id :- UUID]
  (let [query (hsql/format (sql/where (sql/from (sql/select :*) :events)
                                      [:= :id event-id]))]
    (convert-event-row (first (jdbc/query db query {:transaction? false})))))

(s/defn delete-event-by-id! :- Boolean
  [db event-id :- UUID]
  ;; delete! returns a seq of update counts, so an unknown id gives false.
  (= 1 (first (jdbc/delete! db :events ["id = ?" event-id] {:transaction? false}))))

(s/defn get-all-event-ids :- [UUID]
  [db]
  (let [query (hsql/format (sql/from (sql/order-by (sql/select :id) :created_on) :events))]
    (map :id (jdbc/query db query {:transaction? false}))))

(s/defn purge-old-events!
  [db purge-date :- LocalDate]
  (let [query (hsql/format (sql/where
                             (sql/delete-from :events)
                             [:< :created_on purge-date]))]
    (first (jdbc/execute! db query {:transaction? false}))))
