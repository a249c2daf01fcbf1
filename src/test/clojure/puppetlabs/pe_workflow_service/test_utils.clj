;; Every integration namespace runs through with-app, which empties the schema, starts the RBAC and
;; orchestrator servers on fixed ports, boots the Trapperkeeper stack, and binds *rbac*,
;; *orchestrator* and *app* around the test body. The request helpers build on api: token logs a
;; user from users in to the RBAC server, and api-with-token sends JSON and decodes the reply.
;; create-workflow!, run-workflow! and finished-run chain into the usual create, run and wait
;; sequence. eventually is the shared polling helper for anything asynchronous, and app-config and
;; run-callback reach into the running service and the database. The dynamic vars are nil outside
;; with-app, so helpers that read them must run inside its body.
(ns puppetlabs.pe-workflow-service.test-utils
  "Boots the service under Trapperkeeper against the test database, with the RBAC/activity and
  orchestrator stand-ins on local ports, and calls its HTTP API as a client would."
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [puppetlabs.http.client.sync :as http]
            [puppetlabs.license-client.service :refer [LicenseClientService]]
            [puppetlabs.pe-workflow-service.postgres.callbacks :refer [get-callback-by-id]]
            [puppetlabs.pe-workflow-service.service :refer [pe-workflow-service]]
            [puppetlabs.pe-workflow-service.stubs.orchestrator :as orchestrator]
            [puppetlabs.pe-workflow-service.stubs.rbac :as rbac]
            [puppetlabs.rbac-client.services.activity :refer [remote-activity-reporter]]
            [puppetlabs.rbac-client.services.rbac :refer [remote-rbac-consumer-service]]
            [puppetlabs.trapperkeeper.app :as tk-app]
            [puppetlabs.trapperkeeper.core :as tk]
            [puppetlabs.trapperkeeper.services :as tk-services]
            [puppetlabs.trapperkeeper.services.metrics.metrics-service :refer [metrics-service]]
            [puppetlabs.trapperkeeper.services.scheduler.scheduler-service :refer [scheduler-service]]
            [puppetlabs.trapperkeeper.services.status.status-service :refer [status-service]]
            [puppetlabs.trapperkeeper.services.webrouting.webrouting-service :refer [webrouting-service]]
            [puppetlabs.trapperkeeper.services.webserver.jetty9-service :refer [jetty9-service]])
  (:import (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)))

;; Tests read and write through this spec directly. config passes its :subname to the service, so
;; the tests and the service use the same database.
(def db {:subprotocol "postgresql"
         :subname "//127.0.0.1:5432/pe_workflow_service_test"
         :user "pe_workflow_service_test"
         :password "pe_workflow_service_test"})

;; Must agree with the :webserver host and port and the /pe-workflow mount in config.
(def base-url "http://127.0.0.1:18146/pe-workflow")
;; The port must match the one with-app passes to rbac/start!. config points both the rbac and
;; activity consumers here.
(def rbac-url "http://127.0.0.1:14433")

;; Test code alone grants the licence.
(tk/defservice granting-license-service
  LicenseClientService
  []
  ;; Grants this one entitlement on every call. Tests that need the API to answer boot with this
  ;; service in place of license-client-service.
  (get-entitlements [this] ["ADVANCED_ORCHESTRATION"]))

;; Loaded into the RBAC server at each boot. admin is a superuser, alice may create and run any
;; workflow, and viewer has no permissions. Tests pick users with second and last, so the order
;; matters.
(def users
  [{:id "00000000-0000-4000-8000-000000000001" :login "admin" :password "pw" :is_superuser true}
   {:id "00000000-0000-4000-8000-000000000002" :login "alice" :password "pw"
    :permissions ["workflow:create:*" "workflow:run:*"]}
   {:id "00000000-0000-4000-8000-000000000003" :login "viewer" :password "pw" :permissions []}])

;; Bound by with-app to the running RBAC and orchestrator servers and the booted app. Tests read
;; and swap the servers' :state atoms to change their behaviour mid-test.
(def ^:dynamic *rbac* nil)
(def ^:dynamic *orchestrator* nil)
(def ^:dynamic *app* nil)

;; Returns a new directory on each call, so every boot gets its own key file.
(defn temp-dir [] (str (Files/createTempDirectory "pe-workflow" (make-array FileAttribute 0))))

(defn config [overrides]
  ;; merge-with merge merges only one level deep. For example, an override of {:pe-workflow-service
  ;; {:orchestrator-url u}} replaces that one key and keeps :keypath and :database, but a nested
  ;; map given in an override replaces the whole default value under its key.
  (merge-with merge
              {:global {:certs {}}
               :webserver {:host "127.0.0.1" :port 18146}
               :web-router-service {:puppetlabs.pe-workflow-service.service/pe-workflow-service "/pe-workflow"
                                    :puppetlabs.trapperkeeper.services.status.status-service/status-service "/status"}
               :metrics {:server-id "localhost"}
               :rbac-consumer {:api-url rbac-url}
               :activity-consumer {:api-url rbac-url}
               :pe-workflow-service {:orchestrator-url "http://127.0.0.1:18143"
                                     :workflow-service-callback-url base-url
                                     :keypath (temp-dir)
                                     :database {:subname (:subname db)}}}
              overrides))

(defn with-app
  "Runs `f` with the service booted on an empty database, with `license-service` and `overrides`
  merged into the [section] maps of the config."
  [license-service overrides f]
  ;; Dropping and recreating the public schema leaves no tables or rows from an earlier boot.
  (jdbc/db-do-commands db ["DROP SCHEMA public CASCADE" "CREATE SCHEMA public"])
  ;; The servers start before the app so they answer its first requests. The orchestrator starts
  ;; with 50, the value that with-slow-orchestrator restores as :event-delay-ms.
  (let [rbac-stub (rbac/start! 14433 users)
        orchestrator-stub (orchestrator/start! 18143 50)
        app (tk/boot-services-with-config
             [jetty9-service webrouting-service scheduler-service metrics-service status-service
              remote-rbac-consumer-service remote-activity-reporter license-service pe-workflow-service]
             (config overrides))]
    (try
      (binding [*rbac* rbac-stub *orchestrator* orchestrator-stub *app* app]
        (f))
      (finally
        ;; Stops the app first, then the servers it talks to, each with no grace period. This runs
        ;; even when f throws, so the fixed ports are free for the next boot.
        (tk-app/stop app)
        (.stop (:server rbac-stub) 0)
        (.stop (:server orchestrator-stub) 0)))))

(defn token [login]
  ;; Logs in with the shared password and returns the :token from the JSON reply. Every call
  ;; fetches a new token.
  (-> (http/post (str rbac-url "/v1/auth/token")
                 {:body (json/generate-string {:login login :password "pw"}) :as :text})
      :body
      (json/parse-string true)
      :token))

(defn api-with-token
  "Calls the service; returns {:status :body} with the body parsed from JSON where it is JSON."
  ([method path token-str] (api-with-token method path token-str nil))
  ([method path token-str body]
   ;; Content-Type is always JSON, and the token header is added only when token-str is non-nil. A
   ;; string body is sent as is, which lets tests post malformed JSON. Any other body is encoded,
   ;; and nil sends no body.
   (let [response (http/request {:method method
                                 :url (str base-url path)
                                 :headers (cond-> {"Content-Type" "application/json"}
                                            token-str (assoc "X-Authentication" token-str))
                                 :body (if (string? body) body (some-> body json/generate-string))
                                 :as :text})]
     {:status (:status response)
      :body (try (json/parse-string (:body response) true)
                 (catch Exception _ (:body response)))})))

(defn api
  "Calls the service as the user `login` (nil for no token)."
  ([method path login] (api method path login nil))
  ([method path login body]
   ;; For a nil login, some-> skips the login, so the request carries no X-Authentication header.
   (api-with-token method path (some-> login token) body)))

(defn eventually
  "Polls `f` until it returns a truthy value, for up to 20 seconds; returns that value or nil."
  [f]
  ;; Polls 200 times with 100 ms sleeps, about 20 seconds. f runs at most 201 times, because it
  ;; runs once more after the last sleep before nil is returned.
  (loop [tries 200]
    (or (f)
        (when (pos? tries)
          (Thread/sleep 100)
          (recur (dec tries))))))

(defn create-workflow! [login workflow]
  (let [{:keys [status body]} (api :post "/v1/workflows" login workflow)]
    ;; assert throws with the response body as its message when the status is not 201, so the
    ;; calling test never goes on with a nil id.
    (assert (= 201 status) (pr-str body))
    (:id body)))

(defn run-workflow!
  ([login workflow-id] (run-workflow! login workflow-id {}))
  ([login workflow-id variables]
   ;; variables defaults to an empty map. The returned :id is a string, which callers pass through
   ;; parse-uuid before they query the database.
   (let [{:keys [status body]} (api :post "/v1/command/run" login {:id workflow-id :variables variables})]
     (assert (= 201 status) (pr-str body))
     (:id body))))

(defn finished-run
  "The run once it has left the running state."
  [login run-id]
  (eventually #(let [run (:body (api :get (str "/v1/workflow-runs/" run-id) login))]
                 ;; Returns nil once eventually gives up, so a run still running or stopping after
                 ;; 20 seconds gives callers nil.
                 (when-not (#{"running" "stopping"} (:run_status run)) run))))

(defn app-config
  "The service's :app-config: its config section plus the db, encryption key and other parts."
  []
  ;; Looks up the service registered as :WorkflowService in *app*, so this works only inside
  ;; with-app.
  (:app-config (tk-services/service-context (tk-app/get-service *app* :WorkflowService))))

(defn run-callback
  "The callback row (with its secret) for the run's step."
  [run-id step-index]
  ;; Polls until the step's callback row exists. Passing run-id through str and then parse-uuid
  ;; accepts it either as a string or as a UUID.
  (eventually #(when-let [id (:id (first (jdbc/query db ["SELECT id FROM workflow_callbacks WHERE workflow_run_id = ? AND workflow_step_index = ?"
                                                         (parse-uuid (str run-id)) step-index])))]
                 ;; Passes the app's encryption key to get-callback-by-id, so the row comes back
                 ;; with its secret.
                 (get-callback-by-id db id (get-in (app-config) [:encryption-key :key])))))

(defn post-callback
  "POSTs `body` (a string) to the callback endpoint with `signature`, if any; returns the status."
  [callback-id body signature]
  ;; Posted without a user token. A nil signature leaves the X-Signature-SHA256 header out.
  (:status (http/post (str base-url "/ext/callback/" callback-id)
                      {:headers (cond-> {"Content-Type" "application/json"}
                                  signature (assoc "X-Signature-SHA256" signature))
                       :body body
                       :as :text})))

;; Calls the private sign of the orchestrator namespace through its var, so tests sign bodies the
;; same way that server does.
(defn sign [secret body] (#'orchestrator/sign secret body))

(defn run-step [login run-id index]
  ;; Returns nil when the run or the step index does not exist.
  (get-in (api :get (str "/v1/workflow-runs/" run-id) login) [:body :steps index]))
