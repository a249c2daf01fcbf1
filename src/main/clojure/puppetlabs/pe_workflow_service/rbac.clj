;; Talks to the RBAC HTTP service to mint and inspect authentication tokens for workflows, and
;; keeps stored workflow tokens fresh. periodic-token-refresh! drives the flow: inside one database
;; transaction it reads tokens nearing expiry, uses each old token to create a replacement through
;; create-token-for-storage!, asks get-token-expiration for the new expiry and writes both back.
;; create-token-for-use! mints tokens for individual workflow run steps and retries only when RBAC
;; gives no response. Every HTTP call blocks by dereferencing the client's response promise.
(ns puppetlabs.pe-workflow-service.rbac
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.http.client.common :as http-common]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.postgres.workflow-tokens :refer [get-tokens-expiring-before update-token! delete-token-by-id!]]
            [schema.core :as s])
  (:import [java.time Instant]
           [java.time.temporal ChronoUnit]
           [java.util UUID]
           [puppetlabs.http.client.common HTTPClient]))

(s/defn get-token-expiration :- Instant
  [http-client :- HTTPClient
   rbac-prefix
   token :- s/Str]
  ;; The update_last_activity? flag is sent as false so that reading the expiry does not count as
  ;; activity on the token.
  (let [result @(http-common/post http-client
                                  (str rbac-prefix "/v2/auth/token/authenticate")
                                  {:body    (json/generate-string {:token token
                                                                   :update_last_activity? false})
                                   :headers {"Accept" "application/json"}})]
    ;; A non-200 reply, or none, does not throw; it yields the current instant as the expiration, so callers
    ;; always receive an Instant.
    (if (= 200 (:status result))
      (with-open [body-reader (io/reader (:body result))]
        (let [body (json/parse-stream body-reader true)]
          (Instant/parse (:expiration body))))
      (do
        (log/info (i18n/trs "Failed to retrieve token info from RBAC, status:{0} \"{1}\"" (:status result) (or (some-> (:body result) slurp) (str (:error result)))))
        (Instant/now)))))

(s/defn create-token-for-storage! :- (s/maybe s/Str)
  [http-client :- HTTPClient
   rbac-prefix :- s/Str
   token :- s/Str
   workflow-id :- UUID]
  (let [result @(http-common/post http-client
                                  (str rbac-prefix "/v1/tokens")
                                  {:headers {"Accept"           "application/json"
                                             "Content-Type"     "application/json"
                                             "X-Authentication" token}
                                   :body    (json/generate-string {:lifetime    "0"
                                                                   :client      "PE Workflow Service"
                                                                   :description (i18n/trs "Token for storing workflow {0}" workflow-id)})})]
    ;; On failure the function returns nil, which is what log/info returns; callers test that nil.
    (if (= 200 (:status result))
      ;; Read the result and return it
      (with-open [body-reader (io/reader (:body result))]
        (let [body (json/parse-stream body-reader true)]
          (:token body)))
      (log/info (i18n/trs "Failed to create token in RBAC, status: {0} \"{1}\"" (:status result) (or (some-> (:body result) slurp) (str (:error result))))))))

;; 50 retries * 200ms = 10s of retrying
(def token-generate-retries 50)
;; The loop starts at 50 and retries down to 0, so a silent RBAC gets up to 51 requests with a 200
;; ms sleep after each of the first 50.
(def token-sleep-time-between-retries-ms 200)
(s/defn create-token-for-use! :- (s/maybe s/Str)
  [http-client :- HTTPClient
   rbac-prefix
   token :- s/Str
   workflow-run-id :- UUID
   step :- s/Num
   token-lifetime :- s/Str]
  ;; attempts-left counts the retries still allowed, not the requests already made.
  (loop [attempts-left token-generate-retries]
    (log/debug (i18n/trs "Creating token for workflow run {0}, step {1}. Attempts left: {2}" workflow-run-id step attempts-left))
    (let [result @(http-common/post http-client
                                    (str rbac-prefix "/v1/tokens")
                                    {:headers {"Accept"           "application/json"
                                               "Content-Type"     "application/json"
                                               "X-Authentication" token}
                                     :body    (json/generate-string {:lifetime token-lifetime
                                                                     :client "PE Workflow Service"
                                                                     :description (i18n/trs "Token for workflow run {0}, step {1}" workflow-run-id step)})})
          status (:status result)]
      ;; The response body is read only on 200, and with-open closes the reader once the token is
      ;; extracted.
      (if (= 200 status)
        ;; Read the result and return it
        (with-open [body-reader (io/reader (:body result))]
          (log/trace (i18n/trs "Successfully created token for workflow run {0}, step {1}" workflow-run-id step))
          (let [body (json/parse-stream body-reader true)]
            (:token body)))
        ;; A non-nil status means RBAC answered but refused, so the function returns nil at once
        ;; without retrying. Only a missing status, meaning no response, leads to the retry branch.
        (if (not (nil? status))
          (log/info "Failed to create token in RBAC, status:" (:status result))
          (do
            (log/info (i18n/trs "No response from RBAC when creating token for workflow run {0}, step {1}. Attempts left: {2}" workflow-run-id step attempts-left))
            ;; When attempts-left reaches 0, the exhausted message is logged and nil is returned.
            (if (> attempts-left 0)
              (do
                (Thread/sleep token-sleep-time-between-retries-ms)
                (recur (dec attempts-left)))
              (log/info (i18n/trs "Exhausted retries creating token for workflow run {0}, step {1}" workflow-run-id step)))))))))

(s/defn periodic-token-refresh!
  [db
   http-client :- HTTPClient
   rbac-prefix :- s/Str
   expiration-threshold-minutes :- s/Num
   encryption-key :- s/Str
   encryption-key-id :- (s/maybe UUID)]
  (try
    ;; Without an encryption key id no token is read or rewritten at all.
    (if encryption-key-id
      (jdbc/with-db-transaction [tx db]
        ;; The cutoff is now plus the threshold. For example, a threshold of 60 selects tokens
        ;; expiring within the next hour.
        (let [tokens-near-expirations (get-tokens-expiring-before tx (.plus (Instant/now) (long expiration-threshold-minutes) ChronoUnit/MINUTES) encryption-key)]
          ;; The interrupt flag is checked once before the batch, not between tokens.
          (when-not (or (empty? tokens-near-expirations)
                        (.isInterrupted (Thread/currentThread)))
            (log/info (i18n/trs "Found {0} tokens near expiration, refreshing them..." (count tokens-near-expirations)))
            (doseq [{:keys [id token]} tokens-near-expirations]
              (log/debug (i18n/trs "Refreshing token for workflow {0}" id))
              ;; The current stored token authenticates the request for its own replacement.
              (let [new-token (create-token-for-storage! http-client rbac-prefix token id)]
                (if new-token
                  (do
                    (let [token-expiration (get-token-expiration http-client rbac-prefix new-token)]
                      ;; A falsy result from update-token! leads to the stored row being deleted
                      ;; in the same transaction.
                      (if (update-token! tx id new-token token-expiration encryption-key encryption-key-id)
                        (log/info (i18n/trs "Successfully refreshed token for workflow {0}" id))
                        ;; The update did not succeed, so the stored token is removed
                        (delete-token-by-id! tx id)))
                    ;; If the value is not a string, this throws after the update. The catch below
                    ;; then logs it, and with-db-transaction rolls back the whole batch.
                    (s/validate s/Str new-token))
                  (log/warn (i18n/trs "Failed to refresh token for workflow {0}" id))))))))
      (log/warn (i18n/trs "Skipping token refresh, no encryption key available")))
    ;; Catching every Exception keeps a failed run from propagating to the caller, so the next
    ;; periodic run can still happen.
    (catch Exception e
      (log/error e (i18n/trs "Error during periodic token refresh")))))
