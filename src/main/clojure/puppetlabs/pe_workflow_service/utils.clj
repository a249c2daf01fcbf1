;; Shared helpers for the workflow service's HTTP and database layers. They coerce pagination query
;; strings, convert map values to jsonb and count table rows. They also stream JSON response
;; bodies, parse JSON request and response streams, and build the slingshot error maps that the
;; handlers throw. The Ring middleware here turns schema-validation failures,
;; `:puppetlabs.pe-workflow/forbidden-request`, `:puppetlabs.pe-workflow/invalid-payload` and
;; missing license entitlements into JSON 400 or 403 responses, keyed by the same `:kind` values
;; that the thrown maps carry.
(ns puppetlabs.pe-workflow-service.utils
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [honey.sql]
            [honey.sql.helpers :as sql]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.jdbc-util.core :as jdbc-util]
            [puppetlabs.pe-workflow-service.license :as license]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [ring.util.io :as ring-io]
            [ring.util.response :as response]
            [schema.core :as schema]
            [slingshot.slingshot :refer [throw+ try+]])
  (:import (clojure.lang ExceptionInfo)
           (java.io BufferedReader InputStreamReader OutputStreamWriter PipedOutputStream)
           (java.nio.charset Charset)
           (java.time.format DateTimeFormatter)
           (java.util UUID)))

(defn coerce-pagination-params
  [params]
  ;; Keys are keywordized first so the later updates find them. For example, {"limit" "10" "order"
  ;; "asc"} becomes {:limit 10 :order :asc}; a non-numeric limit or offset makes Integer/parseInt
  ;; throw.
  (-> params
      (update-keys keyword)
      (update :order_by keyword)
      (update :order keyword)
      (update :limit #(Integer/parseInt %))
      (update :offset #(Integer/parseInt %))))

(defn maybe-coerce-workflow-instance-to-uuid
  [id-string]
  ;; "*" passes through unchanged as a wildcard. An unparsable id returns nil, because log/debug
  ;; returns nil.
  (if (= "*" id-string)
    id-string
    (try
      (UUID/fromString id-string)
      (catch IllegalArgumentException e
        (log/debug e (i18n/trs "Failed to parse {0} as a UUID" id-string))))))

(defn query-params->pagination-params
  [query-params default-pagination-params]
  ;; Validation runs on the raw query params before defaults are merged. Query values override
  ;; defaults because merge keeps the later map. A failed validation throws the ExceptionInfo that
  ;; wrap-schema-validate-exception-handler turns into a 400.
  (coerce-pagination-params
   (merge default-pagination-params
          (schema/validate schemas/PaginationParams query-params))))

(defn obj-vals->jsonb
 "Given a map and a list of keys, convert the value for each key from a map to jsonb"
 [m ks]
 (reduce
  (fn [acc k]
    ;; Keys absent from the map are skipped, so no jsonb entry is created for a missing value.
    (if (contains? acc k)
      (update acc k jdbc-util/obj->jsonb)
      acc))
  m
  ks))

(defn count-rows
  [db table]
  (let [query (honey.sql/format (sql/from (sql/select :%count.*) table))]
    ;; The query has the form SELECT COUNT(*) FROM table. The count is read from the first row's
    ;; :count column.
    (-> (jdbc/query db query {:transaction? false}) first :count)))

(def json-content-type-header "application/json; charset=utf-8")

(defn json-response-streamed
  [status processor-fn]
  ;; processor-fn writes into one end of a pipe while the response body reads the other end. Status
  ;; and headers are fixed before any data exists, so a failure mid-stream can only be logged and
  ;; the client receives a truncated body.
  (-> (ring-io/piped-input-stream
        (fn [^java.io.OutputStream output]
          (try
            ;; Closing the writer closes the pipe, which ends the response stream.
            (with-open [writer (OutputStreamWriter. output (Charset/forName "UTF-8"))]
              (processor-fn writer))
            (catch Exception e
              (log/error e (i18n/trs "Unexpected error while processing stream data"))))))
      response/response
      (response/status status)
      (response/content-type json-content-type-header)))

(defn remove-nil-fields
  [m]
  ;; Only nil values are dropped; false values stay.
  (into {} (filter #(some? (second %)) m)))

(def wrap-schema-validate-exception-handler
  "Ring middleware which catches schema validation exceptions and returns a predictable result"
  (fn [handler]
    (fn [req]
      (try
        (handler req)
        (catch ExceptionInfo e
          ;; Matches on the message text that schema validation puts in the exception, so other
          ;; ExceptionInfo errors are rethrown untouched.
          (if (re-find #"does not match schema" (.getMessage e))
            (do
              (log/debug e (i18n/trs "Failed to validate-schema for request of type {0} at {1}" (:request-method req) (:uri req)))
              {:status 400
               :body (json/generate-string {:kind :schema-validation-exception
                                            :msg (.getMessage e)})
               :headers {"Content-Type" json-content-type-header}})
            (throw e)))))))

(def wrap-permissions-error-handler
  (fn [handler]
    (fn [req]
      (try+
        (handler req)
        ;; Catches thrown maps whose :kind is the forbidden-request keyword and answers with a 403
        ;; carrying their :msg.
        (catch [:kind :puppetlabs.pe-workflow/forbidden-request] {:keys [msg]}
          (log/error msg)
          {:status 403
           :body (json/generate-string {:kind :forbidden-request
                                        :msg msg})
           :headers {"Content-Type" json-content-type-header}})))))

(def wrap-invalid-payload-error
  (fn [handler]
    (fn [req]
      (try+
        (handler req)
        ;; The same pattern as the permissions handler, but for invalid-payload maps, answering
        ;; with a 400.
        (catch [:kind :puppetlabs.pe-workflow/invalid-payload] {:keys [msg]}
          (log/error msg)
          {:status 400
           :body (json/generate-string {:kind :invalid-payload
                                        :msg msg})
           :headers {"Content-Type" json-content-type-header}})))))

(defn log-and-throw+
  "Takes a throw+ error map. Logs the :msg provided in the map
  and then throw+s the map."
  ([error-map]
   ;; The default log level is :warn.
   (log-and-throw+ :warn error-map))
  ([level error-map]
   (log/log level (:msg error-map))
   (throw+ error-map)))

(def filename-timestamp-formatter (DateTimeFormatter/ofPattern "yyyyMMddHHmmss"))

(defn create-workflow-not-found-response
  [id]
  {:kind :puppetlabs.pe-workflow/resource-not-found
   :msg (i18n/trs "No workflow found with ID {0}" id)})

(defn create-workflow-run-not-found-response
  [id]
  {:kind :puppetlabs.pe-workflow/resource-not-found
   :msg (i18n/trs "No workflow run found with ID {0}" id)})

(defn safe-parse-input-stream
  "Given a body stream from an HTTP response, attempt to parse it as JSON.
  Logs a message and returns nil if the body could not be parsed."
  ([body]
   ;; With a key-fn of true, keys are keywordized. The function yields nil both for a missing body
   ;; and for JSON that fails the strict parse.
   (safe-parse-input-stream body true nil))
  ([body key-fn]
   (safe-parse-input-stream body key-fn nil))
  ([body key-fn array-coerce-fn]
   (if body
     (with-open [reader (BufferedReader. (InputStreamReader. body))]
       (try
         (json/parse-stream-strict reader key-fn array-coerce-fn)
         (catch Exception e
           (log/info e (i18n/trs "Failed to parse input stream")))))
     (log/error (i18n/trs "Unexpected empty body when parsing")))))

(defn list->vec
  "Recursively convert parsed JSON data to Clojure data with vectors instead of lists."
  [data]
  ;; Sets and other non-seq collections also become vectors through mapv. For example, '(1 (2 3))
  ;; becomes [1 [2 3]], and nested maps keep their keys.
  (cond
    (map? data) (into {} (map (fn [[k v]] [k (list->vec v)]) data))
    (seq? data) (vec (map list->vec data))
    (coll? data) (mapv list->vec data)
    :else data))

(defn parse-json-stream
  [stream]
  ;; Keys are keywordized, and the reader is closed after the parse.
  (with-open [body-reader (io/reader stream)]
    (json/parse-stream body-reader true)))

(defn is-revoked?
  [get-subject-fn subject-id]
  (try+
    ;; A nil subject-id counts as not revoked, while a subject lookup that throws :not-found counts
    ;; as revoked.
    (if (some? subject-id)
      ;; a subject without an :is_revoked field counts as revoked
      (:is_revoked (get-subject-fn subject-id) true)
      false)
    (catch [:kind :not-found] _
      true)))

(schema/defn wrap-entitlement-check
  "Ring middleware that gates all wrapped routes behind an ADVANCED_ORCHESTRATION
  license entitlement check.

  Parameters:
    get-entitlements - (IFn) 0-arity function obtained from LicenseClientService
                       that returns a vector of current entitlement strings.
    handler          - (IFn) downstream Ring handler to invoke when entitled.

  Returns:
    (IFn) A Ring handler that returns HTTP 403 with :unlicensed-error when the
    ADVANCED_ORCHESTRATION entitlement is absent, or delegates to handler otherwise."
  [get-entitlements :- (schema/pred ifn? "ifn?")
   handler :- (schema/pred ifn? "ifn?")]
  (fn [req]
    ;; The entitlement is checked on every request, so a license change takes effect without
    ;; rebuilding the handler.
    (if (license/check-is-entitled? get-entitlements)
      (handler req)
      (do
        (log/error (i18n/trs "Refusing request because license entitlement is not detected"))
        {:status 403
         :body (json/generate-string {:kind :unlicensed-error
                                      :msg (i18n/trs "A license with the ADVANCED_ORCHESTRATION entitlement was not found, or the license server cannot be reached")})
         :headers {"Content-Type" json-content-type-header}}))))
