;; Verifies and records inbound callbacks for workflow runs. handle-callback reads the body once,
;; loads the stored callback by id, and checks the X-Signature-SHA256 header against a base64
;; HMAC-SHA256 of the raw body keyed by the callback's secret. A verified body is saved as an
;; event, then passed to the event processor only if its workflow run exists.
(ns puppetlabs.pe-workflow-service.callbacks
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [honey.sql]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.event-processor :refer [processEvent]]
            [puppetlabs.pe-workflow-service.postgres.callbacks :refer [get-callback-by-id update-callback-last-used-time!]]
            [puppetlabs.pe-workflow-service.postgres.events :refer [create-event!]]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :refer [workflow-run-exists?]]
            [puppetlabs.ring-middleware.utils :as rmw-utils])
  (:import (java.security MessageDigest)
           (java.util Base64)
           (javax.crypto Mac)
           (javax.crypto.spec SecretKeySpec)))

;; Both key and payload are encoded as UTF-8, and each call builds its own Mac, so no Mac instance
;; is shared between calls.
(defn- hmac-sha256
  "Generate HMAC-SHA256 hash of the payload using the given key"
  [key payload]
  (let [algorithm "HmacSHA256"
        mac (Mac/getInstance algorithm)
        secret-key (SecretKeySpec. (.getBytes key "UTF-8") algorithm)]
    (.init mac secret-key)
    (.doFinal mac (.getBytes payload "UTF-8"))))

(defn- base64-encode
  "Base64 encode the given byte array"
  [bytes]
  (.encodeToString (Base64/getEncoder) bytes))

(defn- generate-signature
  "Generate HMAC-SHA256 signature for the given payload and secret"
  [secret payload]
  (base64-encode (hmac-sha256 secret payload)))

(defn- verify-signature
  "Verify that the provided signature matches the expected signature for the payload"
  [secret payload provided-signature]
  (let [expected-signature (generate-signature secret payload)]
    ;; Compares the UTF-8 bytes of two base64 strings, so the header must hold standard padded
    ;; base64 of the raw digest; arrays of unequal length compare false.
    (MessageDigest/isEqual (.getBytes expected-signature "UTF-8")
                           (.getBytes provided-signature "UTF-8"))))

(defn handle-callback
  [options id request]
  ;; Ring lowercases header names, hence the lowercase key. The body stream is slurped once and
  ;; that string serves both the signature check and JSON parsing.
  (let [signature (get-in request [:headers "x-signature-sha256"])
        body-str (slurp (:body request))
        callback (jdbc/db-transaction* (:db options) #(get-callback-by-id % id (get-in options [:encryption-key :key]))
                                       {:read-only? true})
        secret (:secret_key callback)
        workflow-run-id (:workflow_run_id callback)]
    (cond
      ;; A missing row and a row without a secret both end here; this test runs first, so an
      ;; unknown id gets 404 even without a signature header.
      (nil? secret)
      (do
        (log/info (i18n/trs "Callback {0} not found in database" id))
        (rmw-utils/json-response 404 {:error (i18n/trs "Callback not found")}))

      (nil? signature)
      (do
        (log/warn (i18n/trs "Callback request missing X-Signature-SHA256 header for ID: {0}" id))
        (rmw-utils/json-response 401 {:error (i18n/trs "Missing signature header")}))

      (not (verify-signature secret body-str signature))
      (do
        (log/error (i18n/trs "Invalid signature for callback ID: {0}" id))
        (rmw-utils/json-response 401 {:error (i18n/trs "Invalid signature")}))

      :else
      (try
        (log/debug (i18n/trs "Successfully verified callback for ID: {0}" id))
        ;; The last-used update and the event insert share one transaction. JSON parsing with
        ;; keywordized keys runs inside it, so a malformed body throws, rolls back the timestamp
        ;; update and reaches the catch. create-event!'s value becomes event-id.
        (let [event-id (jdbc/db-transaction* (:db options)
                                             (fn [tx]
                                               (update-callback-last-used-time! tx id)
                                               (create-event!
                                                {:description (format "Callback received for workflow run %s" workflow-run-id)
                                                 :payload (json/parse-string body-str true)
                                                 :workflow_step_index (:workflow_step_index callback)
                                                 :workflow_run_id workflow-run-id}
                                                tx)))
              event-processor (:event-processor options)
              run-exists (jdbc/db-transaction* (:db options)
                                               (fn [tx]
                                                 (workflow-run-exists? tx workflow-run-id))
                                               {:read-only? true})]
          ;; This runs in its own read-only transaction after the event has committed, so when the
          ;; run is gone the event stays stored but is never processed.
          (if run-exists
            (do
              (processEvent event-processor event-id)
              (rmw-utils/json-response 204 {}))
            (do
              (log/info (i18n/trs "Workflow run {0} not found for callback ID: {1}" workflow-run-id id))
              (rmw-utils/json-response 404 {:error (i18n/trs "Workflow run not found")}))))
        ;; Any exception in the try, including database or processEvent failures, gets this 400
        ;; with a fixed, untranslated message.
        (catch Exception e
          (log/error e (i18n/trs "Error processing callback for ID: {0}" id))
          (rmw-utils/json-response 400 {:error "Invalid JSON payload"}))))))
