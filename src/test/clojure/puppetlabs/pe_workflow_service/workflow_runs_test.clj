;; End-to-end tests of workflow runs, all against one app booted for the whole namespace. They
;; cover running every step type, listing and reading runs, stopping, request validation, the
;; callback endpoint and its signature checks, and the stalled-callback check. Retry and node-state
;; rules are tested by calling their functions directly. The orchestrator and RBAC :state atoms are
;; read to see which jobs and activity events arrived, and swapped to slow events or to revoke a
;; user. Because the app boots once, rows and orchestrator jobs pile up across tests, so assertions
;; filter by their own run id or take the newest entries.
(ns puppetlabs.pe-workflow-service.workflow-runs-test
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is testing use-fixtures]]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as workflow-runs]
            [puppetlabs.pe-workflow-service.step.utils :as step-utils]
            [puppetlabs.pe-workflow-service.test-utils :as tu :refer [api]])
  (:import (org.postgresql.util PSQLException PSQLState)))

;; :once boots a single app for every test here. The 300 ms interval makes the callback status
;; check run often enough for stalled-run-check-test to see it act.
(use-fixtures :once (partial tu/with-app tu/granting-license-service
                             {:pe-workflow-service {:callback-status-check-interval-ms 300}}))

;; Covers all four step types. pkg has no :sensitive flag, and the tests expect its value hidden in
;; run output, while done is marked non-sensitive. cmd is required, so every run of this workflow
;; must pass a :cmd variable.
(def all-steps
  {:name "all-steps"
   :constants {:pkg {:type "string" :value "nginx"}
               :done {:type "string" :value "all done" :sensitive false}}
   :variables {:cmd {:type "string" :required true}
               :mode {:type "enum" :required false :options ["fast" "slow"]}}
   :steps [{:type "task" :name "package::install" :scope {:nodes ["web1" "web2"]}
            :inputs {:name {:source "constant" :value "pkg"}}}
           {:type "plan" :name "deploy::app" :inputs {:pkg {:source "constant" :value "pkg"}}}
           {:type "ansible" :name "command" :scope {:nodes ["db1"]}
            :inputs {:command {:source "variable" :value "cmd"}}}
           {:type "message" :inputs {:message {:source "constant" :value "done"}}}]})

(defn- one-step [step] {:name "one-step" :steps [step]})

;; Used with with-slow-orchestrator to keep a step in the running state long enough for a test to
;; act on it.
(def long-task (one-step {:type "task" :name "sleep" :scope {:nodes ["web1" "web2"]}}))

;; Raises the orchestrator's event delay to 2000 ms for body. It then sets the delay back to 50,
;; the value with-app starts with, even if body throws.
(defmacro with-slow-orchestrator [& body]
  `(do (swap! (:state tu/*orchestrator*) assoc :event-delay-ms 2000)
       (try ~@body
            (finally (swap! (:state tu/*orchestrator*) assoc :event-delay-ms 50)))))

(defn- running-step
  ([run-id] (running-step run-id 0))
  ;; Waits until the step at index reports running. Returns true, or nil once eventually times out.
  ([run-id index] (tu/eventually #(= "running" (:state (tu/run-step "alice" run-id index))))))

(deftest run-every-step-type-test
  ;; Only cmd is given. mode is optional and left out.
  (let [run-id (tu/run-workflow! "alice" (tu/create-workflow! "alice" all-steps) {:cmd "uptime"})
        run (tu/finished-run "alice" run-id)
        [task plan ansible message] (:steps run)]
    (is (= "finished" (:run_status run)))
    (is (= ["finished" "finished" "finished" "finished"] (map :state (:steps run))))
    (testing "the steps ran in order"
      (is (= ["package::install" "deploy::app" "playbook_runner::command"]
             ;; Jobs pile up across tests in the shared orchestrator, so they are sorted by their
             ;; numeric :name and the last three taken. Task jobs carry :task and plan jobs carry
             ;; :plan_name. The ansible step shows up as the playbook_runner::command task.
             (->> @(:state tu/*orchestrator*) :jobs vals (sort-by #(parse-long (:name %)))
                  (take-last 3)
                  (map #(or (:task %) (:plan_name %)))))))
    (testing "task node results are stored per node"
      (is (= #{["web1" "finished"] ["web2" "finished"]}
             (set (map (juxt :node_name :state)
                       ;; The cast to text lets the column's state compare with plain strings.
                       (jdbc/query tu/db ["SELECT node_name, state::text FROM workflow_run_step_nodes WHERE workflow_run_id = ? AND step_index = 0"
                                          (parse-uuid run-id)]))))))
    (is (= {:plan "deploy::app" :params {:pkg "nginx"}} (get-in plan [:outputs :plan])))
    (is (= ["Running plan deploy::app"] (get-in plan [:outputs :messages])))
    ;; The ansible result echoes the command input, resolved from the cmd variable.
    (is (= "playbook_runner::command ran on db1 with {\"command\":\"uptime\"}" (get-in ansible [:outputs :ansible :result])))
    (is (= ["all done"] (get-in message [:outputs :messages])))
    ;; A task step stores no outputs. Its per-node results live in workflow_run_step_nodes, checked
    ;; above.
    (is (= {} (:outputs task)))
    ;; Activity events reach the RBAC server asynchronously, so this polls for the creation message
    ;; naming this run.
    (is (tu/eventually #(some (fn [{:keys [commit]}] (= (format "The workflow run 'all-steps' (%s) was created." run-id)
                                                        (get-in commit [:events 0 :message])))
                              (:events @(:state tu/*rbac*)))))))

(deftest list-and-get-runs-test
  ;; Only the message step is kept, so the run finishes without any orchestrator job.
  (let [run-id (tu/run-workflow! "alice" (tu/create-workflow! "alice" (assoc all-steps :steps [(last (:steps all-steps))])) {:cmd "x"})
        run (tu/finished-run "alice" run-id)
        {:keys [status body]} (api :get "/v1/workflow-runs?order_by=created_on&order=desc&limit=1" "alice")]
    (is (= 200 status))
    (is (= [run-id] (map :id (:items body))))
    (is (= "finished" (get-in body [:items 0 :run_status])))
    (testing "a run's variables and sensitive constant values are not shown"
      ;; Variables are never returned, and the sensitive pkg constant comes back with only its
      ;; type.
      (is (nil? (:variables run)))
      (is (= {:type "string" :sensitive true} (get-in run [:constants :pkg]))))
    ;; viewer sees an empty list and gets 403 when asking for this run by id. An unknown id gives
    ;; 404 even to alice.
    (is (= [] (get-in (api :get "/v1/workflow-runs" "viewer") [:body :items])))
    (is (= 403 (:status (api :get (str "/v1/workflow-runs/" run-id) "viewer"))))
    (is (= 404 (:status (api :get (str "/v1/workflow-runs/" (random-uuid)) "alice"))))))

(deftest stop-run-test
  (with-slow-orchestrator
    ;; The steps are a message that finishes at once, the long task, then a plan. Stopping while
    ;; the task at index 1 runs should leave them finished, stopped and cancelled.
    (let [steps (concat [(last (:steps all-steps))] (:steps long-task) [{:type "plan" :name "later"}])
          run-id (tu/run-workflow! "alice" (tu/create-workflow! "alice" (assoc all-steps :steps steps)) {:cmd "x"})]
      (is (running-step run-id 1))
      (is (= 202 (:status (api :post "/v1/command/stop" "alice" {:id run-id}))))
      (let [run (tu/finished-run "alice" run-id)]
        (is (= "stopped" (:run_status run)))
        (is (= ["finished" "stopped" "cancelled"] (map :state (:steps run)))))))
  ;; Outside the slow block, stopping an unknown run id answers 404.
  (is (= 404 (:status (api :post "/v1/command/stop" "alice" {:id (str (random-uuid))})))))

(deftest run-request-rules-test
  (let [workflow-id (tu/create-workflow! "alice" all-steps)
        run (fn [login body] (:status (api :post "/v1/command/run" login body)))]
    (testing "variables must be known, present when required and of their type"
      ;; In order, these give 400 for a missing required cmd, an undeclared variable, a cmd that is
      ;; not a string, and a mode outside its options.
      (is (= 400 (run "alice" {:id workflow-id :variables {}})))
      (is (= 400 (run "alice" {:id workflow-id :variables {:cmd "x" :other 1}})))
      (is (= 400 (run "alice" {:id workflow-id :variables {:cmd 5}})))
      (is (= 400 (run "alice" {:id workflow-id :variables {:cmd "x" :mode "medium"}}))))
    ;; A non-UUID id is a bad request, while an unknown UUID is 404.
    (is (= 400 (run "alice" {:id "not-a-uuid"})))
    (is (= 404 (run "alice" {:id (str (random-uuid))})))
    (is (= 403 (run "viewer" {:id workflow-id :variables {:cmd "x"}})))
    (testing "a workflow whose creator is revoked cannot run"
      ;; Revoking alice, the workflow's creator, blocks even admin from running it. The finally
      ;; restores her, because the app and the RBAC state are shared by the later tests here.
      (swap! (:state tu/*rbac*) assoc-in [:users (parse-uuid (:id (second tu/users))) :is_revoked] true)
      (try
        (is (= 403 (run "admin" {:id workflow-id :variables {:cmd "x"}})))
        (finally
          (swap! (:state tu/*rbac*) assoc-in [:users (parse-uuid (:id (second tu/users))) :is_revoked] false))))))

(deftest callback-endpoint-test
  (with-slow-orchestrator
    (let [run-id (tu/run-workflow! "alice" (tu/create-workflow! "alice" long-task))
          {:keys [id secret_key]} (tu/run-callback run-id 0)
          body (json/generate-string {:event "node_running" :node "extra"})]
      ;; The checks run in this order: unknown id gives 404, a missing or wrong signature 401, bad
      ;; JSON with a valid signature 400, and a signed event 204.
      (is (= 404 (tu/post-callback (random-uuid) body (tu/sign "x" body))))
      (is (= 401 (tu/post-callback id body nil)))
      (is (= 401 (tu/post-callback id body (tu/sign "wrong secret" body))))
      (is (= 400 (tu/post-callback id "{" (tu/sign secret_key "{"))))
      (is (= 204 (tu/post-callback id body (tu/sign secret_key body))))
      ;; A node_running event for a node outside the step's scope still gets a node row in the
      ;; running state.
      (is (tu/eventually #(seq (jdbc/query tu/db ["SELECT 1 FROM workflow_run_step_nodes WHERE node_name = 'extra' AND state = 'running'"]))))
      (testing "a finished job that did not finish well fails the step and the run"
        ;; A signed job_finished event whose output state is failed must mark both the step and the
        ;; run failed.
        (let [failed (json/generate-string {:event "job_finished" :output {:state "failed"}})]
          (is (= 204 (tu/post-callback id failed (tu/sign secret_key failed))))
          (is (= "failed" (:run_status (tu/finished-run "alice" run-id))))
          (is (= "failed" (:state (tu/run-step "alice" run-id 0)))))))))

(deftest stalled-run-check-test
  (testing "a stalled callback's running task or plan is asked for its state and keeps waiting"
    (with-slow-orchestrator
      ;; Runs once for a task and once for a plan, each in its own run.
      (doseq [workflow [long-task (one-step {:type "plan" :name "slow::plan"})]]
        (let [run-id (tu/run-workflow! "alice" (tu/create-workflow! "alice" workflow))
              {:keys [id]} (tu/run-callback run-id 0)]
          (is (running-step run-id))
          ;; Backdating last_used by three hours leaves the callback stalled. The periodic check is
          ;; then expected to refresh last_used to within the last minute.
          (jdbc/execute! tu/db ["UPDATE workflow_callbacks SET last_used = now() - interval '3 hours' WHERE id = ?" id])
          (is (tu/eventually #(seq (jdbc/query tu/db ["SELECT 1 FROM workflow_callbacks WHERE id = ? AND last_used > now() - interval '1 minute'" id]))))
          ;; The pause gives the check time to act on the orchestrator's answer before the step and
          ;; the run are required to still be running.
          (Thread/sleep 500)
          (is (= "running" (:state (tu/run-step "alice" run-id 0))) (:name workflow))
          (is (= "running" (get-in (api :get (str "/v1/workflow-runs/" run-id) "alice") [:body :run_status]))))))))

(defn- sql-exception [state]
  ;; Builds a PSQLException whose SQLState is the given code by picking the matching PSQLState
  ;; constant. 40001 is the serialization failure code and 42601 a syntax error.
  (PSQLException. "conflict" (first (filter #(= state (.getState ^PSQLState %)) (PSQLState/values)))))

(deftest transaction-conflict-retry-test
  (let [run-id (random-uuid)
        event {:id (random-uuid) :description "e" :workflow_step_index 0 :created_on (java.time.Instant/now)
               :payload {:event "node_running"}}
        calls (atom 0)
        handler (fn [failures state]
                  ;; The returned handler throws on its first failures calls and returns nil after
                  ;; that, counting every call in calls.
                  (fn [& _] (when (<= (swap! calls inc) failures) (throw (sql-exception state)))))]
    (testing "a serialization failure is retried until the handler succeeds"
      ;; Two failures and then a success make three calls in all.
      (step-utils/handle-event-with-retry tu/db run-id 0 "n" (handler 2 "40001") event false)
      (is (= 3 @calls)))
    (testing "retries run out after the first try and five more"
      (reset! calls 0)
      ;; Never succeeds, so the first try plus five retries make six calls before the exception
      ;; propagates.
      (is (thrown? PSQLException (step-utils/handle-event-with-retry tu/db run-id 0 "n" (handler 100 "40001") event false)))
      (is (= 6 @calls)))
    (testing "other SQL errors are not retried"
      (reset! calls 0)
      ;; A state other than serialization failure is thrown from the first call with no retry.
      (is (thrown? PSQLException (step-utils/handle-event-with-retry tu/db run-id 0 "n" (handler 100 "42601") event false)))
      (is (= 1 @calls)))))

(deftest node-state-rules-test
  ;; A message-only run supplies a real run id for the node rows. update! and node work on node n1
  ;; of step 0 directly through the postgres namespace.
  (let [run-id (parse-uuid (tu/run-workflow! "alice" (tu/create-workflow! "alice" (assoc all-steps :steps [(last (:steps all-steps))])) {:cmd "x"}))
        update! #(workflow-runs/update-workflow-run-step-node! tu/db run-id 0 "n1" %1 %2)
        node #(select-keys (workflow-runs/get-workflow-run-step-node tu/db run-id 0 "n1") [:state :result])]
    (update! "finished" {:out 1})
    (testing "a node that finished does not go back to running"
      ;; Running after finished is ignored: neither the state nor the result changes.
      (update! "running" {:out 2})
      (is (= {:state "finished" :result {:out 1}} (node))))
    (testing "a later terminal state replaces the earlier one"
      (update! "failed" {:out 3})
      (is (= {:state "failed" :result {:out 3}} (node))))))
