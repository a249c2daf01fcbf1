;; Implements the HTTP handlers that create, delete, update, fetch and list workflows, each taking
;; a shared context map (database, permission checks, encryption key, activity reporter, RBAC
;; client) and the Ring request. Every handler checks permission first, then reads or writes the
;; database through the postgres workflow functions, using the encryption key's :key for stored
;; workflow data. Writes run inside a JDBC transaction, and activity reports are sent afterwards on
;; a future so the response does not wait for them. Creating a workflow also mints an RBAC token
;; for it and stores it; if minting fails, the new workflow is deleted again.
(ns puppetlabs.pe-workflow-service.workflows
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [honey.sql]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.activity :as activity]
            [puppetlabs.pe-workflow-service.postgres.workflow-tokens :refer [store-workflow-token!]]
            [puppetlabs.pe-workflow-service.postgres.workflows :refer [create-workflow! delete-workflow! update-workflow! get-workflow get-workflow-steps list-workflows]]
            [puppetlabs.pe-workflow-service.rbac :refer [create-token-for-storage! get-token-expiration]]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.utils :as utils]
            [puppetlabs.ring-middleware.utils :as rmw-utils]
            [schema.core :as schema]
            [slingshot.slingshot :refer [throw+]])
  (:import (java.util UUID)))

;; Defaults merged with the caller's query parameters when listing; the values are strings to match
;; the form raw query parameters arrive in.
(def ^:private default-pagination-params
  {"order_by" "name"
   "order"    "asc"
   "limit"    "0"
   "offset"   "0"})

(defn remove-sensitive-constant-values
  [workflow]
  ;; Constants is a map of name to constant map; for example {:a {:sensitive true :value v}}
  ;; becomes {:a {:sensitive true}}, while non-sensitive constants keep their :value.
  (update workflow :constants
          #(update-vals % (fn [constant]
                            (cond-> constant
                              (:sensitive constant) (dissoc :value))))))

(defn handle-create-workflow
  [{:keys [db is-permitted? report-activity! encryption-key unauthenticated-client rbac-service-url]} {:keys [subject headers] :as request}]
  ;; Checked before the body is read, so an unauthorized caller gets the forbidden throw without
  ;; any parsing or database work.
  (when-not (is-permitted? subject "workflow:create:*")
    (throw+ {:kind :puppetlabs.pe-workflow/forbidden-request
             :msg  (i18n/trs "Not authorized to create workflows.")}))
  (with-open [body-reader (io/reader (:body request))]
    ;; schema/validate throws if the parsed body, with keys turned into keywords, does not match
    ;; CreateWorkflowBody.
    (let [data          (schema/validate schemas/CreateWorkflowBody (json/parse-stream body-reader true))
          workflow-body (assoc data :created_by (:id subject))
          headers-token (get headers "x-authentication")]
      ;; The whole create sequence runs in one transaction, which commits when this function
      ;; returns normally and rolls back if it throws.
      (jdbc/db-transaction* db (fn [tx]
                                 (if-let [workflow (create-workflow! tx workflow-body (:key encryption-key))]
                                   (do
                                     (log/info (i18n/trs "Created workflow {0} ({1})" (:name data) (:id workflow)))
                                     ;; The token is requested using the caller's own
                                     ;; x-authentication header and the new workflow id; a nil
                                     ;; result is treated as a failed request.
                                     (if-let [token (create-token-for-storage! unauthenticated-client rbac-service-url headers-token (:id workflow))]
                                       (let [expiration (get-token-expiration unauthenticated-client rbac-service-url token)]
                                         ;; The expiration is fetched from RBAC before storing; the
                                         ;; encryption key's :id must be a UUID string or
                                         ;; UUID/fromString throws.
                                         (store-workflow-token! tx (:id workflow) token expiration (:key encryption-key) (UUID/fromString (:id encryption-key)))
                                         ;; Reporting runs on another thread; the response is
                                         ;; returned without waiting, and an exception there is not
                                         ;; seen by the caller.
                                         (future (activity/report-workflow-creation! report-activity! subject (:id workflow) (:name data)))
                                         (rmw-utils/json-response 201 workflow))
                                       (do
                                         (log/error (i18n/trs "Failed to create workflow token for workflow {0} ({1})" (:name data) (:id workflow)))
                                         ;; This branch returns normally, so the transaction
                                         ;; commits; the workflow must be deleted explicitly or it
                                         ;; would remain without a stored token.
                                         (delete-workflow! tx (:id workflow))
                                         (rmw-utils/json-response 400 {:kind :puppetlabs.pe-workflow/token-creation-failure
                                                                       :msg  (i18n/trs "Failed to create workflow token.")}))))
                                   (rmw-utils/json-response 500 {:kind :puppetlabs.pe-workflow/internal-server-error
                                                                 :msg  (i18n/trs "Failed to create workflow.")})))))))

(defn handle-delete-workflow
  [{:keys [db encryption-key is-permitted? report-activity!]} id {:keys [subject]}]
  ;; The permission check sits in the let so it runs before the id is parsed; a malformed id then
  ;; makes UUID/fromString throw.
  (let [_       (when-not (is-permitted? subject "workflow:create:*")
                  (throw+ {:kind :puppetlabs.pe-workflow/forbidden-request
                           :msg  (i18n/trs "Not authorized to delete workflows.")}))
        id        (UUID/fromString id)
        workflow  (get-workflow db id (:key encryption-key))]
    ;; A missing workflow returns 404 with nothing deleted and no activity reported.
    (if workflow
      (do
        (jdbc/db-transaction* db (fn [tx]
                                   (log/info (i18n/trs "Deleting workflow {0} ({1})" (:name workflow) id))
                                   (delete-workflow! tx id)))
        ;; Reported only after the delete transaction has returned, using the name read before
        ;; deletion.
        (future (activity/report-workflow-deletion! report-activity! subject id (:name workflow)))
        (rmw-utils/json-response 204 {}))
      (rmw-utils/json-response 404 (utils/create-workflow-not-found-response id)))))

(defn handle-update-workflow
  [{:keys [db encryption-key is-permitted? report-activity!]} id {:keys [subject] :as request}]
  (let [_       (when-not (is-permitted? subject "workflow:create:*")
                  (throw+ {:kind :puppetlabs.pe-workflow/forbidden-request
                           :msg  (i18n/trs "Not authorized to update workflows.")}))
        subject-id     (:id subject)
        encryption-key (:key encryption-key)
        id             (UUID/fromString id)
        workflow       (get-workflow db id encryption-key)]
    (if workflow
      ;; Holding the permission is not enough: only the subject recorded as created_by may update,
      ;; and anyone else gets 403.
      (if (= subject-id (:created_by workflow))
        (with-open [body-reader (io/reader (:body request))]
          (let [data          (schema/validate schemas/CreateWorkflowBody (json/parse-stream body-reader true))
                workflow-body (assoc data :created_by subject-id)]
            (jdbc/db-transaction* db (fn [tx]
                                       ;; A falsy result from update-workflow! gives a 500 response
                                       ;; rather than a throw, so the transaction still commits.
                                       (if-let [workflow (update-workflow! tx id workflow-body encryption-key)]
                                         (do
                                           (log/info (i18n/trs "Updated workflow {0} ({1})" (:name workflow) id))
                                           (future (activity/report-workflow-update! report-activity! subject id (:name data)))
                                           (rmw-utils/json-response 200 workflow))
                                         (do
                                           (log/error (i18n/trs "Failed to update workflow {0} ({1})" (:name workflow) id))
                                           (rmw-utils/json-response 500 {:kind :puppetlabs.pe-workflow/internal-server-error
                                                                         :msg  (i18n/trs "Failed to update workflow.")})))))))
        (rmw-utils/json-response 403 {:kind :puppetlabs.pe-workflow/forbidden-request
                                      :msg  (i18n/trs "Not authorized to update workflow \"{0}\" ({1})" (:name workflow) id)}))
      (rmw-utils/json-response 404 (utils/create-workflow-not-found-response id)))))

(defn handle-get-workflow
  [{:keys [db encryption-key is-permitted?]} id request]
  ;; The permission string is built from the raw path id, e.g. "workflow:run:" followed by the id,
  ;; before that id is parsed as a UUID.
  (let [_       (when-not (is-permitted? (:subject request) (str "workflow:run:" id))
                  (log/debug (i18n/trs "Not authorized to view workflow {0}" id))
                  (throw+ {:kind :puppetlabs.pe-workflow/forbidden-request
                           :msg  (i18n/trs "Not authorized to view workflows.")}))
        id        (UUID/fromString id)
        workflow  (get-workflow db id (:key encryption-key))]
    (if workflow
      ;; Steps are loaded separately and attached after sensitive constant values are stripped, so
      ;; :steps itself is returned unfiltered.
      (let [steps      (get-workflow-steps db (:id workflow))
            workflow   (remove-sensitive-constant-values workflow)]
        (rmw-utils/json-response 200 (assoc workflow :steps steps)))
      (rmw-utils/json-response 404 (utils/create-workflow-not-found-response id)))))

(defn handle-list-workflows
  [{:keys [db encryption-key list-permitted-for]} {:keys [query-params] :as request}]
  (let [subject              (:subject request)
        permitted-workflows (->> (list-permitted-for subject "workflow" "run")
                              (map utils/maybe-coerce-workflow-instance-to-uuid)
                              (remove nil?))
        pagination-params (utils/query-params->pagination-params
                            query-params
                            default-pagination-params)]
    ;; With no permitted workflows the database is not queried at all.
    (if-not (empty? permitted-workflows)
      ;; The body is produced by this writer callback, so the transaction is opened only when the
      ;; response is written out.
      (utils/json-response-streamed 200
                             (fn [writer]
                               (jdbc/db-transaction*
                                 db
                                 (fn [tx]
                                   (let [workflows (list-workflows tx pagination-params permitted-workflows (:key encryption-key))]
                                     (json/generate-stream
                                       {:items      (:items workflows)
                                        :pagination (assoc pagination-params :total (:total workflows))}
                                       writer))))))
      (do
        (log/debug (i18n/trs "Not authorized to view any workflows"))
        ;; Same shape as the streamed response, so clients need not tell the two cases apart.
        (rmw-utils/json-response 200 {:items      []
                                      :pagination (assoc pagination-params :total 0)})))))
