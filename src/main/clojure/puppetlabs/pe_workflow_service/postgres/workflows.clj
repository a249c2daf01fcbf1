;; Stores workflows and their ordered steps in the workflows and workflow_steps tables, encrypting
;; constants on write and decrypting them on read. Writes pass through process-workflow, which
;; defaults each constant's :sensitive flag to true, encrypts the constants, turns constants and
;; variables into jsonb and strips :steps. The steps are written as separate rows keyed by the
;; workflow id, with their list position kept as step_index. Reads build HoneySQL queries and map
;; each row through a processor that converts jsonb back, decrypts constants and drops nil fields.
(ns puppetlabs.pe-workflow-service.postgres.workflows
  (:require [clj-uuid :as uuid]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [honey.sql]
            [honey.sql.helpers :as sql]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.jdbc-util.core :as jdbc-util]
            [puppetlabs.pe-workflow-service.encryption :as encryption]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.utils :as utils]
            [schema.core :as s])
  (:import java.util.UUID))

;; Whitelist for the sort column in list-workflows; any other requested column falls back to :name.
(def ^:private order-by-columns #{:name})

(def ^:private workflow-jsonb-converter
  (jdbc-util/jsonb-converter :constants :variables))

(def ^:private workflow-step-jsonb-converter
  (jdbc-util/jsonb-converter :inputs :scope))

;; Converts the jsonb columns, decrypts the constants and defaults
;; :sensitive to true where it is missing.
(defn- process-workflow-row
  [row encryption-key]
  ;; Constants are decrypted only when the row has them, so a workflow without constants skips
  ;; decryption entirely.
  (let [converted (workflow-jsonb-converter row)
        result (if (:constants row)
                 (update converted :constants
                         (fn [constants]
                           (let [decrypted (encryption/decrypt-constants constants encryption-key)]
                             (update-vals decrypted
                                          (fn [constant]
                                            ;; An explicit :sensitive value, including false, is
                                            ;; kept; only a missing key is filled in.
                                            (if (contains? constant :sensitive)
                                              constant
                                              (assoc constant :sensitive true)))))))
                 converted)]
    (utils/remove-nil-fields result)))

(defn- process-workflow-step-row
  [row]
  (let [converted (workflow-step-jsonb-converter row)]
    (utils/remove-nil-fields converted)))

(defn- process-workflow
  "Processes the workflow payload and prepares the data for insertion
   into the workflows table."
  [workflow encryption-key]
  ;; The :sensitive default is applied before encryption, so the stored payload always carries the
  ;; flag for every constant.
  (let [encrypted-constants
        (if (:constants workflow)
          (update workflow :constants
                  (fn [constants]
                    (encryption/encrypt-constants
                     (update-vals constants
                                  (fn [constant]
                                    (if (contains? constant :sensitive)
                                      constant
                                      (assoc constant :sensitive true)))) ;; Set default value for missing sensitive property
                     encryption-key)))
          workflow)
        jsonb-converted        (utils/obj-vals->jsonb encrypted-constants #{:variables :constants})
        workflow-without-steps (dissoc jsonb-converted :steps)]
    ;; Each call mints a fresh time-ordered v7 UUID; update-workflow! overwrites it with the
    ;; existing id.
    (assoc workflow-without-steps :id (uuid/v7))))

(defn- process-workflow-steps
  "Processes the :steps from a workflow payload and prepares the data
   for insertion into the workflow_steps table."
  [steps workflow-id]
  ;; The list position becomes step_index, so steps [a b] give a index 0 and b index 1;
  ;; get-workflow-steps sorts on it to restore this order.
  (map-indexed (fn [index step]
                 (merge (utils/obj-vals->jsonb step #{:scope :inputs})
                        {:workflow_id workflow-id
                         :step_index index}))
               steps))

(s/defn create-workflow!
  [db
   data :- schemas/WorkflowBody
   encryption-key :- s/Str]

  (log/debug (i18n/trs "Creating workflow {0}" (:name data)))

  ;; The workflow row is inserted first because its returned id is the workflow_id each step row
  ;; points to.
  (let [workflow         (process-workflow data encryption-key)
        insert-workflow  (honey.sql/format (-> (sql/insert-into :workflows)
                                               (sql/values [workflow])))
        result           (jdbc/execute! db insert-workflow {:transaction? false
                                                            :return-keys ["id"]})
        steps            (process-workflow-steps (:steps data) (:id result))
        insert-steps     (honey.sql/format (-> (sql/insert-into :workflow_steps)
                                               (sql/values steps)))]
    ;; Only the workflow insert result is returned, not the step rows.
    (jdbc/execute! db insert-steps {:transaction? false})
    result))

(s/defn delete-workflow!
  [db
   id :- UUID]
  (let [delete (honey.sql/format (-> (sql/delete-from :workflows)
                                     (sql/where [:= :workflows.id id])))]
    (jdbc/execute! db delete {:transaction? false})))

(s/defn update-workflow!
  [db
   id :- UUID
   data  :- schemas/WorkflowBody
   encryption-key :- s/Str]

  (log/debug (i18n/trs "Updating workflow \"{0}\" ({1})" (:name data) id))
  ;; Replaces the new UUID from process-workflow so the existing row keeps its identity.
  (let [workflow         (-> (process-workflow data encryption-key)
                             (assoc :id id))
        steps            (process-workflow-steps (:steps data) id)
        update-workflow  (honey.sql/format (-> (sql/update :workflows)
                                               (sql/set workflow)
                                               (sql/where [:= :id id])))
        delete-steps     (honey.sql/format (-> (sql/delete-from :workflow_steps)
                                               (sql/where [:= :workflow_id id])))
        insert-steps     (honey.sql/format (-> (sql/insert-into :workflow_steps)
                                               (sql/values steps)))]
    ;; Steps are replaced wholesale: every old step row is deleted and the new list inserted. The
    ;; delete must run before the insert, or it would also remove the freshly inserted steps.
    (jdbc/execute! db update-workflow)
    (jdbc/execute! db delete-steps)
    (jdbc/execute! db insert-steps)
    {:id id}))

(s/defn get-workflow
  [db
   id :- UUID
   encryption-key :- s/Str]
  (let [query (honey.sql/format (-> (sql/select :id :name :description :constants :variables :created_by)
                                    (sql/from :workflows)
                                    (sql/where [:= :workflows.id id])))]
    ;; Yields nil when no workflow has this id.
    (first (jdbc/query db query {:transaction? false
                                 :row-fn #(process-workflow-row % encryption-key)}))))

(defn list-workflows
  [db pagination permitted-workflows encryption-key]
  ;; Falls back to :name when the requested order_by is missing or not whitelisted.
  (let [order-by (if (contains? order-by-columns (:order_by pagination)) (:order_by pagination) :name)
        total-query (honey.sql/format (cond-> (-> (sql/select :%count.*)
                                                  (sql/from :workflows))
                                        ;; A "*" entry in the permitted list lifts the id filter.
                                        ;; Otherwise the count and the page query use the same id
                                        ;; filter, so the total matches the items the caller may
                                        ;; see.
                                        (not (contains? (set permitted-workflows) "*")) (sql/where [:in :id permitted-workflows])))
        total-result (jdbc/query db total-query {:transaction? false})
        query (honey.sql/format (cond-> (-> (sql/select :id :name :description :created_by)
                                            (sql/from :workflows)
                                            (sql/order-by [order-by (:order pagination)]))
                                  ;; A limit is added only when it is positive, so a limit of 0
                                  ;; returns every row after the offset.
                                  (pos? (:limit pagination)) (sql/limit (:limit pagination))
                                  (not (contains? (set permitted-workflows) "*")) (sql/where [:in :id permitted-workflows])
                                  true (sql/offset (:offset pagination))))]
    {:items (jdbc/query db query {:transaction? false
                                  :row-fn #(process-workflow-row % encryption-key)})
     :total (:count (first total-result))}))

;; Steps come back in step_index order with inputs and scope converted from jsonb; no decryption is
;; applied to step rows.
(s/defn get-workflow-steps :- [schemas/WorkflowDBStep]
  [db
   workflow-id :- UUID]
  (let [query (honey.sql/format (-> (sql/select :type :name :description :inputs :scope)
                                    (sql/from :workflow_steps)
                                    (sql/where [:= :workflow_id workflow-id])
                                    (sql/order-by :step_index)))]
    ;; Parse WorkflowDBSteps.
    (jdbc/query db query {:transaction? false :row-fn process-workflow-step-row})))
