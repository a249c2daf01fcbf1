;; Integration tests that boot the whole service through tu/with-app and check behaviour spanning
;; several parts: licence gating of the API, the scheduled purge and token-refresh jobs, step
;; failures when the orchestrator or RBAC cannot be reached, and the encryption key file. Each
;; deftest boots its own app on a freshly emptied schema, because with-app drops and recreates the
;; public schema before every boot. Rows are seeded and inspected directly over JDBC through tu/db.
;; API calls go over HTTP as users whose tokens the local RBAC server issues.
(ns puppetlabs.pe-workflow-service.service-test
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is testing]]
            [puppetlabs.http.client.async :as async]
            [puppetlabs.license-client.service :refer [license-client-service]]
            [puppetlabs.pe-workflow-service.encryption :as encryption]
            [puppetlabs.pe-workflow-service.rbac :as rbac]
            [puppetlabs.pe-workflow-service.test-utils :as tu :refer [api]])
  (:import (clojure.lang ExceptionInfo)
           (java.time Instant)))

(deftest license-check-test
  (testing "the licence stand-in refuses, so the API answers 403"
    ;; The test expects license-client-service, as booted here, to refuse the entitlement. So even
    ;; admin, a superuser in tu/users, gets 403 with kind unlicensed-error.
    (tu/with-app license-client-service {}
      #(let [{:keys [status body]} (api :get "/v1/workflows" "admin")]
         (is (= 403 status))
         (is (= "unlicensed-error" (:kind body))))))
  (testing "a granting licence lets the same request through"
    (tu/with-app tu/granting-license-service {}
      #(is (= 200 (:status (api :get "/v1/workflows" "admin")))))))

(defn- count-where [table where & params]
  ;; Builds the SQL with format, so table and where are spliced in as text and only the ?
  ;; placeholders in where are bound from params. For example, (count-where "events" "id = ?" id)
  ;; runs SELECT count(*) FROM events WHERE id = ? and returns the count from the first row.
  (:count (first (jdbc/query tu/db (into [(format "SELECT count(*) FROM %s WHERE %s" table where)] params)))))

(deftest scheduled-jobs-test
  ;; The 300 ms intervals make the purge and token-refresh jobs run many times within the 20-second
  ;; polling window of tu/eventually.
  (tu/with-app tu/granting-license-service {:pe-workflow-service {:events-purge-interval-ms 300
                                                                  :workflow-runs-purge-interval-ms 300
                                                                  :callbacks-purge-interval-ms 300
                                                                  :token-refresh-interval 300}}
    (fn []
      ;; A real run is created and waited on first, so the callback purge has a completed run's
      ;; callbacks to remove and the workflow has a stored token to refresh.
      (let [workflow-id (tu/create-workflow! "alice" {:name "w" :steps [{:type "task" :name "t" :scope {:nodes ["n"]}}]})
            run-id (parse-uuid (tu/run-workflow! "alice" workflow-id))
            _ (tu/finished-run "alice" run-id)
            [old-run recent-run] (repeatedly 2 random-uuid)]
        ;; A run and an event 40 days old, and another pair 10 days old, bracket the purge age. The
        ;; first pair is expected to go and the second to stay. Each run shares its id with its
        ;; event.
        (doseq [[id days] [[old-run 40] [recent-run 10]]]
          ;; created_by is alice's id from tu/users. make_interval takes an int, hence the ::int
          ;; cast on the bound day count.
          (jdbc/execute! tu/db ["INSERT INTO workflow_runs (id, workflow_id, name, created_by, completed_on) VALUES (?, ?, 'r', ?, now() - make_interval(days => ?::int))"
                                id (parse-uuid workflow-id) (parse-uuid (:id (second tu/users))) days])
          (jdbc/execute! tu/db ["INSERT INTO events (id, description, payload, created_on) VALUES (?, 'e', '{}', now() - make_interval(days => ?::int))"
                                id days]))
        (testing "runs and events past the purge age go, younger ones stay"
          (is (tu/eventually #(zero? (count-where "workflow_runs" "id = ?" old-run))))
          (is (tu/eventually #(zero? (count-where "events" "id = ?" old-run))))
          ;; These rows are checked once rather than polled: by the time the old rows are gone, the
          ;; purge has already passed over the young ones.
          (is (= 1 (count-where "workflow_runs" "id = ?" recent-run)))
          (is (= 1 (count-where "events" "id = ?" recent-run))))
        (testing "callbacks of completed runs go"
          (is (tu/eventually #(zero? (count-where "workflow_callbacks" "workflow_run_id = ?" run-id)))))
        (testing "a stored token near its expiration is replaced"
          (let [workflow-id (parse-uuid workflow-id)
                token #(first (jdbc/query tu/db ["SELECT token, expiration_time FROM workflow_tokens WHERE id = ?" workflow-id]))]
            ;; Pulling the expiry to one hour ahead brings the token within reach of the refresh
            ;; job. The test then expects a different token whose expiry lies more than 86400
            ;; seconds, one day, from now.
            (jdbc/execute! tu/db ["UPDATE workflow_tokens SET expiration_time = now() + interval '1 hour' WHERE id = ?" workflow-id])
            (let [before (token)]
              ;; seq makes the comparison by content whether the column reads back as a string or
              ;; as a byte array.
              (is (tu/eventually #(not= (seq (:token before)) (seq (:token (token))))))
              (is (.after (:expiration_time (token)) (java.sql.Timestamp/from (.plusSeconds (java.time.Instant/now) 86400)))))))))))

;; No server started by with-app listens on this port (service 18146, orchestrator 18143, RBAC
;; 14433), so every connection to it fails.
(def unreachable-url "http://127.0.0.1:18144")

(deftest unreachable-servers-test
  (tu/with-app tu/granting-license-service {:pe-workflow-service {:orchestrator-url unreachable-url}}
    (fn []
      (testing "a step the orchestrator cannot be reached for fails with its creation error"
        ;; Each entry is step type, step name and the label the failure message must start with.
        ;; The ansible step is expected to report as a Task.
        (doseq [[type name label] [["task" "t" "Task"] ["plan" "p" "Plan"] ["ansible" "command" "Task"]]]
          ;; Plan steps are built without a scope, as in the other tests' workflows. Task and
          ;; ansible steps get a one-node scope.
          (let [step (cond-> {:type type :name name} (not= "plan" type) (assoc :scope {:nodes ["n"]}))
                run-id (tu/run-workflow! "alice" (tu/create-workflow! "alice" {:name type :steps [step]}))]
            (is (= "failed" (:run_status (tu/finished-run "alice" run-id))))
            (is (re-find (re-pattern (str "^" label " creation failed"))
                         (first (get-in (tu/run-step "alice" run-id 0) [:outputs :messages])))))))
      (testing "with no answer from RBAC no token is made and the expiry is now"
        (with-open [client (async/create-client {})]
          ;; Called directly with a new client against the unreachable URL. Token creation yields
          ;; nil, and the expiration lookup still returns an Instant instead of throwing.
          (is (nil? (rbac/create-token-for-storage! client unreachable-url "t" (random-uuid))))
          (is (instance? Instant (rbac/get-token-expiration client unreachable-url "t"))))))))

(deftest encryption-key-file-test
  (let [dir (tu/temp-dir)
        [created] (encryption/extract-key-file dir)]
    (is (.exists (io/file dir "keys.json")))
    (is (uuid? (parse-uuid (:id created))))
    (testing "the key file is reused on the next start"
      ;; A second call on the same directory must return the identical key map, so values encrypted
      ;; before a restart stay readable after it.
      (is (= created (first (encryption/extract-key-file dir)))))
    (testing "a missing or nonexistent keypath stops the start"
      ;; Both a nil keypath and a directory that does not exist throw ExceptionInfo.
      (is (thrown? ExceptionInfo (encryption/extract-key-file nil)))
      (is (thrown? ExceptionInfo (encryption/extract-key-file (str dir "/missing")))))
    (testing "values encrypted with the key decrypt only with it"
      ;; Nested data such as {:a [1 2]} must survive the round trip intact, and the encrypted value
      ;; must be recognised by encrypted?.
      (let [encrypted (encryption/encrypt-variables {:v {:a [1 2]}} (:key created))]
        (is (encryption/encrypted? (:v encrypted)))
        (is (= {:v {:a [1 2]}} (encryption/decrypt-variables encrypted (:key created))))
        ;; Only Exception is asserted for the wrong key, so any failure type passes.
        (is (thrown? Exception (encryption/decrypt-variables encrypted "another key")))))))
