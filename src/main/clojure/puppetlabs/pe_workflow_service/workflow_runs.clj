;; Ring handlers for creating, stopping, listing and fetching workflow runs, plus the checks that a
;; run's variables fit its workflow definition. Each handler takes a context map (db, encryption
;; key, permission functions, reporters) and the request. It either returns a JSON response or
;; throws a slingshot map whose :kind is invalid-payload or forbidden-request. Creation parses and
;; schema-checks the body, checks permission, and then, in one transaction, loads the workflow,
;; rejects it if the creator is revoked, validates the variables, inserts the run, reports activity
;; and starts it.
(ns puppetlabs.pe-workflow-service.workflow-runs
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.set :as set]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.activity :as activity]
            [puppetlabs.pe-workflow-service.event-handlers.workflow-runner :refer [start-workflow stop-workflow]]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :refer [create-workflow-run! list-workflow-runs get-workflow-run-by-id get-workflow-run-steps]]
            [puppetlabs.pe-workflow-service.postgres.workflows :refer [get-workflow get-workflow-steps]]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.step.ansible :as ansible]
            [puppetlabs.pe-workflow-service.utils :as utils]
            [puppetlabs.ring-middleware.utils :as rmw-utils]
            [schema.core :as schema]
            [slingshot.slingshot :refer [throw+]])
  (:import [java.util UUID]))

(defn validate-required-variables
  "Given a workflow definition and a map of variables, validates that
   all required variables as defined by the workflow are present in
   the variables map."
  [workflow vars]
  ;; Collects the names whose definition has a truthy :required; e.g. definitions {:a {:required
  ;; true} :b {}} with vars {:b 1} leave #{:a} missing and throw.
  (let [required-vars (->> (:variables workflow)
                           (keep (fn [[k v]] (when (:required v) k)))
                           (set))
        provided-vars (->> vars
                           (keys)
                           (set))
        missing-vars (set/difference required-vars provided-vars)]
    (when-not (empty? missing-vars)
      (throw+ {:kind :puppetlabs.pe-workflow/invalid-payload
               :msg (i18n/trs "Missing required variables {0}" (vec missing-vars))}))))

(defn validate-known-variables
  "Given a workflow definition and a map of variables, validates that
   all variables are defined in the workflow."
  [workflow vars]
  ;; Any provided name not declared by the workflow is rejected; e.g. declared :a and :b, provided
  ;; :c, gives the message with [:c].
  (let [unknown-vars  (set/difference (set (keys vars))
                                      (set (keys (:variables workflow))))]
    (when-not (empty? unknown-vars)
      (throw+ {:kind :puppetlabs.pe-workflow/invalid-payload
               :msg (i18n/trs "Unknown variables {0}" (vec unknown-vars))}))))

(defn value-matches-type?
  [value type]
  ;; Exactly one type string matches per predicate, and any other string, including "enum" and nil,
  ;; yields false. JSON arrays must arrive as vectors to count as "array".
  (case type
    "hash" (map? value)
    "string" (string? value)
    "boolean" (boolean? value)
    "number" (number? value)
    "array" (vector? value)
    false))

(defn validate-variable-types
  "Given a workflow definition and a map of variables, validates that
   the values for each variable match the expected type as defined by
   the workflow."
  [workflow vars]
  ;; Keeps the names whose value fails its check. Enum values must equal one of :options, e.g.
  ;; options ["a" "b"] with value "c" is a mismatch. An undeclared name has a nil type and would
  ;; fail, but validate-known-variables runs first.
  (let [mismatches (->> vars
                        (remove (fn [[name value]]
                                  (let [workflow-var  (get-in workflow [:variables name])
                                        expected-type (:type workflow-var)]
                                    (if (= expected-type "enum")
                                      (contains? (set (:options workflow-var)) value)
                                      (value-matches-type? value expected-type)))))
                        (map first))]
    (when-not (empty? mismatches)
      (throw+ {:kind :puppetlabs.pe-workflow/invalid-payload
               :msg (i18n/trs "Variable values do not match expected types {0}" (vec mismatches))}))))

(defn process-workflow-run-variables
  "Processes a workflow's variables map, updating each variable to include
   only the :type of the variable and the :value specified for the run."
  [workflow vars]
  ;; Defined variables not included in the run body are dropped.
  (update workflow :variables
          (fn [workflow-vars]
            (reduce-kv
             (fn [m k v]
               ;; find is used rather than get so a variable sent with a null value is still kept;
               ;; e.g. {:a {:type "string" :required true}} with vars {:a "x"} becomes {:a {:type
               ;; "string" :value "x"}}, dropping other definition keys.
               (if-let [[_ value] (find vars k)]
                 (assoc m k {:type (:type v) :value value})
                 m))
             {}
             workflow-vars))))

(defn create-workflow-run-body
  "Creates a workflow run body for insertion into the database from the provided
   workflow definition and variables map."
  [workflow vars]
  ;; The order matters: unknown names are rejected first, so the type check only sees declared
  ;; variables, and each check throws on its first failure.
  (validate-known-variables workflow vars)
  (validate-required-variables workflow vars)
  (validate-variable-types workflow vars)
  ;; The workflow's :id is removed so the run body does not reuse it; it is kept as :workflow_id
  ;; instead.
  (assoc (dissoc (process-workflow-run-variables workflow vars) :id)
         :workflow_id (:id workflow)))

;; String-valued like raw query parameters, since they are fed through the same query-parameter
;; conversion.
(def ^:private default-pagination-params
  {"order_by" "created_on"
   "order" "desc"
   "limit" "0"
   "offset" "0"})

(defn handle-create-workflow-run
  [{:keys [db encryption-key get-subject is-permitted? report-activity! step-proxy]}
   {:keys [body subject]}]
  (with-open [body-reader (io/reader body)]
    ;; schema/validate throws on a body that does not fit the schema; keys are keywordized, so
    ;; variable names arrive as keywords.
    (let [data (schema/validate schemas/CreateWorkflowRunBody
                                (json/parse-stream body-reader true))
          vars (:variables data {})
          workflow-id (UUID/fromString (:id data))]
      ;; Permission is checked before any database access, against the permission string
      ;; "workflow:run:<uuid>".
      (when-not (is-permitted? subject (format "workflow:run:%s" (str workflow-id)))
        (throw+ {:kind :puppetlabs.pe-workflow/forbidden-request
                 :msg (i18n/trs "Not authorized to run workflow \"{0}\"." (str workflow-id))}))
      ;; The insert and start-workflow share this transaction, so a throw from validation or start
      ;; rolls back the created run.
      (jdbc/db-transaction*
       db
       (fn [tx]
         ;; A nil result, meaning no such workflow, yields a 404 rather than an exception.
         (if-let [workflow (get-workflow tx workflow-id (:key encryption-key))]
           (do
             (when (utils/is-revoked? get-subject (:created_by workflow))
               (throw+ {:kind :puppetlabs.pe-workflow/forbidden-request
                        :msg (i18n/trs "Not authorized to run workflow \"{0}\" created by revoked user \"{1}\"."
                                       (str workflow-id) (str (:created_by workflow)))}))
             ;; The workflow's steps are copied into the run, and merge makes the requesting
             ;; subject, not the workflow creator, the run's :created_by.
             (let [steps (get-workflow-steps tx workflow-id)
                   workflow-run-body (merge (create-workflow-run-body workflow vars)
                                            {:created_by (:id subject)
                                             :steps steps})
                   workflow-run-id (create-workflow-run! tx workflow-run-body (:key encryption-key))]
               (activity/report-workflow-run-creation! report-activity! subject workflow-run-id (:name workflow-run-body))
               (start-workflow tx workflow workflow-run-id steps step-proxy)
               (log/info (i18n/trs "Created workflow run {0} ({1})" (:name workflow-run-body) workflow-run-id))
               (rmw-utils/json-response 201 {:id workflow-run-id})))
           (rmw-utils/json-response 404 (utils/create-workflow-not-found-response workflow-id))))))))

(defn handle-stop-workflow-run
  [{:keys [db encryption-key event-processor is-permitted?]}
   {:keys [body subject]}]
  (with-open [body-reader (io/reader body)]
    (let [data (schema/validate schemas/StopWorkflowRunBody
                                (json/parse-stream body-reader true))
          workflow-run-id (UUID/fromString (:id data))
          workflow-run (jdbc/with-db-connection [tx db {:read-only? true}]
                         (get-workflow-run-by-id tx workflow-run-id (:key encryption-key)))]
      (if workflow-run
        (do
          ;; Permission is checked against the run's parent workflow, and only after lookup, so an
          ;; unknown run id gets a 404 without any permission check.
          (when-not (is-permitted? subject (format "workflow:run:%s" (str (:workflow_id workflow-run))))
            (throw+ {:kind :puppetlabs.pe-workflow/forbidden-request
                     :msg (i18n/trs "Not authorized to stop workflow run {0} ({1})" (:name workflow-run) (str workflow-run-id))}))
          (stop-workflow db workflow-run-id event-processor)
          (log/info (i18n/trs "Processing request to stop workflow run {0} ({1})" (:name workflow-run) (str workflow-run-id)))
          ;; 202 signals the stop request was accepted, matching the "Processing request" log.
          (rmw-utils/json-response 202 {:id workflow-run-id}))
        (rmw-utils/json-response 404 (utils/create-workflow-run-not-found-response workflow-run-id))))))

(defn handle-list-workflow-runs
  [{:keys [db encryption-key list-permitted-for]} {:keys [query-params] :as request}]
  (let [subject (:subject request)
        permitted-workflows (remove nil? (map utils/maybe-coerce-workflow-instance-to-uuid
                                              (list-permitted-for subject "workflow" "run")))
        pagination (utils/query-params->pagination-params query-params default-pagination-params)]
    ;; With no permitted workflows the database is never queried; an empty page with total 0 is
    ;; returned.
    (if (seq permitted-workflows)
      (utils/json-response-streamed
       200
       ;; The query runs inside the writer callback, so the read-only transaction is opened while
       ;; the response body is being written.
       (fn [writer]
         (jdbc/with-db-transaction
           [tx db {:read-only? true}]
           (json/generate-stream
            ;; The total comes from the query and is added to the echoed pagination so clients can
            ;; page.
            (let [workflow-runs (list-workflow-runs tx pagination permitted-workflows (:key encryption-key))]
              {:items (:items workflow-runs)
               :pagination (assoc pagination :total (:total workflow-runs))})
            writer))))
      (do
        (log/debug (i18n/trs "Not authorized to view any workflow runs"))
        (rmw-utils/json-response 200 {:items []
                                      :pagination (assoc pagination :total 0)})))))

(defn remove-workflow-run-sensitive-values
  [workflow-run]
  ;; All run variables are dropped. Any constant with a truthy :sensitive loses only its :value,
  ;; e.g. {:k {:sensitive true :value "s" :type "string"}} becomes {:k {:sensitive true :type
  ;; "string"}}.
  (update (dissoc workflow-run :variables) :constants
          (fn [constants]
            (update-vals constants
                         (fn [constant]
                           (if (:sensitive constant)
                             (dissoc constant :value)
                             constant))))))

(defn handle-get-workflow-run
  [{:keys [db encryption-key is-permitted?]} id request]
  (jdbc/with-db-transaction
    [tx db {:read-only? true}]
    ;; A malformed id string makes UUID/fromString throw instead of returning 404.
    (let [id (UUID/fromString id)
          workflow-run (get-workflow-run-by-id tx id (:key encryption-key))]
      (if workflow-run
        (let [workflow-id (:workflow_id workflow-run)]
          (if (is-permitted? (:subject request) (str "workflow:run:" workflow-id))
            ;; Each step may gain its ansible output, then only public fields are kept, so other
            ;; step columns never reach the response.
            (let [steps (->> (get-workflow-run-steps tx (:id workflow-run))
                             (map #(ansible/maybe-add-ansible-output-to-step tx % (:id workflow-run)))
                             (map #(select-keys % [:type :name :description :outputs :state])))
                  filtered-workflow (assoc (remove-workflow-run-sensitive-values workflow-run)
                                           :steps steps)]
              (rmw-utils/json-response 200 filtered-workflow))
            (do
              (log/debug (i18n/trs "Not authorized to view workflow run {0}" id))
              ;; Denial is logged at debug with the id, while the thrown message names no run.
              (throw+
               {:kind :puppetlabs.pe-workflow/forbidden-request
                :msg (i18n/trs "Not authorized to view previous workflow runs.")}))))
        (rmw-utils/json-response 404 (utils/create-workflow-run-not-found-response id))))))
