;; Stand-in for the orchestrator, which is not here: only the endpoints the step namespaces call.
;; It keeps the task and plan jobs it is asked to create, answers their state, stops them on
;; request, and runs each one by posting its events, one every :event-delay-ms (kept in its state),
;; to the job's callback URLs, signed with X-Signature-SHA256 (base64 HMAC-SHA256 of the body keyed
;; by the callback's secret). A task job reports each node of its scope's :nodes as running then finished;
;; a plan job reports a message and then its result. Nothing is executed on any node.
;; Start: clojure.main -m puppetlabs.pe-workflow-service.stubs.orchestrator <port> [event-delay-ms]
(ns puppetlabs.pe-workflow-service.stubs.orchestrator
  (:require [cheshire.core :as json]
            [clojure.string :as str]
            [clojure.tools.logging :as log]
            [puppetlabs.pe-workflow-service.stubs.http :as http])
  (:import (java.util Base64)
           (javax.crypto Mac)
           (javax.crypto.spec SecretKeySpec)))

(defn- sign [^String secret ^String body]
  (let [mac (doto (Mac/getInstance "HmacSHA256")
              (.init (SecretKeySpec. (.getBytes secret "UTF-8") "HmacSHA256")))]
    (.encodeToString (Base64/getEncoder) (.doFinal mac (.getBytes body "UTF-8")))))

(defn- post-event!
  "Posts the event to each callback; a 404 is retried a few times, since the callback row may not be
  committed yet when the first event is sent."
  [job event]
  (let [body (json/generate-string event)]
    (doseq [{:keys [url secret]} (:callbacks job)]
      (loop [attempt 1]
        (let [status (http/post-json url body {"X-Signature-SHA256" (sign secret body)})]
          (println "Posted" (:event event) "for job" (:name job) "to" url "->" status)
          (when (and (= 404 status) (< attempt 10))
            (Thread/sleep 500)
            (recur (inc attempt))))))))

(defn- run-job!
  "Posts the job's events in order; a stop request ends it early as stopped."
  [state {:keys [name type nodes] :as job}]
  (let [delay-ms #(:event-delay-ms @state)
        stopping? #(get-in @state [:jobs name :stop-requested])
        finish! (fn [job-state event]
                  (swap! state assoc-in [:jobs name :state] job-state)
                  (post-event! job event))
        events (if (= type :task)
                 (concat [{:event "job_running"}]
                         (mapcat (fn [node]
                                   [{:event "node_running" :node node}
                                    {:event "node_finished" :node node
                                     :output {:state "finished"
                                              :payload {:output (format "%s ran on %s with %s" (:task job) node
                                                                        (json/generate-string (:params job)))}}}])
                                 nodes))
                 [{:event "out_message" :action-name (:plan_name job)
                   :output {:message (format "Running plan %s" (:plan_name job))}}])]
    (loop [[event & more] events]
      (Thread/sleep (delay-ms))
      (cond
        (stopping?) (if (= type :task)
                      (do (post-event! job {:event "job_stopping"})
                          (Thread/sleep (delay-ms))
                          (finish! "stopped" {:event "job_finished" :output {:state "stopped"}}))
                      (finish! "failure" {:event "plan_finished" :action-name (:plan_name job) :output {:stopped true}}))
        event (do (post-event! job event) (recur more))
        (= type :task) (finish! "finished" {:event "job_finished" :output {:state "finished"}})
        :else (finish! "success" {:event "plan_finished" :action-name (:plan_name job)
                                  :output {:plan (:plan_name job) :params (:params job)}})))))

(defn- create-job!
  [state base-url type body]
  (let [name (str (:next-id (swap! state update :next-id inc)))
        job (assoc (select-keys body [:task :plan_name :params :callbacks])
                   :name name
                   :type type
                   :nodes (get-in body [:scope :nodes] [])
                   :state "running")]
    (swap! state assoc-in [:jobs name] job)
    (future (try (run-job! state job)
                 (catch Exception e (log/error e "Job" name "failed"))))
    (if (= type :task)
      [202 {:job {:id (str base-url "/v1/jobs/" name) :name name}}]
      [202 {:name name}])))

(defn- handle [state base-url {:keys [method path headers body]}]
  (let [[_ version resource id] (str/split path #"/")]
    (cond
      ;; Only the presence of an X-Authentication header is checked, so any non-blank value is
      ;; accepted; the real orchestrator has RBAC validate the token and rejects one that is
      ;; unknown or expired.
      (str/blank? (headers "X-Authentication"))
      [401 {:kind "puppetlabs.rbac/user-unauthenticated" :msg "No token given"}]

      (and (= :post method) (= "/v1/command/task" path))
      ;; The scope only has to be present, and only its :nodes are read; a scope given as a
      ;; PuppetDB :query or a :node_group, which the real orchestrator resolves to nodes, gives a
      ;; task job here that posts no node events at all.
      (if (and (:task body) (:scope body))
        (create-job! state base-url :task body)
        [400 {:kind "puppetlabs.orchestrator/validation-error" :msg "A task and a scope are required"}])

      (and (= :post method) (= "/v1/command/plan_run" path))
      (if (:plan_name body)
        (create-job! state base-url :plan body)
        [400 {:kind "puppetlabs.orchestrator/validation-error" :msg "A plan_name is required"}])

      (and (= :post method) (= "/v1/command/stop" path))
      (let [job-name (str (:job body))]
        (if (= "running" (get-in @state [:jobs job-name :state]))
          (do (swap! state assoc-in [:jobs job-name :stop-requested] true)
              [202 {:job {:id (str base-url "/v1/jobs/" job-name) :name job-name}}])
          [404 {:kind "puppetlabs.orchestrator/unknown-job" :msg (str "No running job " job-name)}]))

      (and (= :get method) (= "v1" version) (#{"jobs" "plan_jobs"} resource))
      (if-let [job (get-in @state [:jobs id])]
        [200 {:name id :state (if (and (= "running" (:state job)) (:stop-requested job)) "stopping" (:state job))}]
        [404 {:kind "puppetlabs.orchestrator/unknown-job" :msg (str "No job " id)}])

      :else [404 {:kind "not-found" :msg (str "No route " path)}])))

(defn start!
  "Starts the stand-in on `port`. Returns {:server :state}; the state atom holds the :jobs by name
  and the :event-delay-ms."
  [port event-delay-ms]
  (let [state (atom {:jobs {} :next-id 0 :event-delay-ms event-delay-ms})]
    {:server (http/start-server port (partial handle state (str "http://127.0.0.1:" port)))
     :state state}))

(defn -main [port & [event-delay-ms]]
  (start! (Integer/parseInt port) (Long/parseLong (or event-delay-ms "500")))
  (println "Orchestrator stand-in listening on port" port))
