;; API tests for workflow definitions, all against one app booted for the namespace. They cover
;; creating by both routes, listing and getting with pagination and hidden sensitive constants,
;; updating, deleting, schema validation, and the permission and token checks. Create, update and
;; delete are also checked for the activity message each sends to the RBAC server, found by polling
;; its :state. Workflows pile up across tests, so assertions look up their own ids and the list
;; test uses a name chosen to come first.
(ns puppetlabs.pe-workflow-service.workflows-test
  (:require [clojure.test :refer [deftest is testing use-fixtures]]
            [puppetlabs.pe-workflow-service.test-utils :as tu :refer [api]]))

;; One app is booted and shared by every test in this namespace.
(use-fixtures :once (partial tu/with-app tu/granting-license-service {}))

;; password has no :sensitive flag and is expected hidden, while greeting is marked non-sensitive
;; and shown.
(def workflow
  {:name "greet"
   :description "says hello"
   :constants {:greeting {:type "string" :value "hello" :sensitive false}
               :password {:type "string" :value "s3cret"}}
   :variables {:who {:type "string" :required true}}
   :steps [{:type "message" :inputs {:message {:source "constant" :value "greeting"}}}
           {:type "message" :inputs {:message {:source "variable" :value "who"}}}]})

(defn- activity-messages []
  ;; Collects every activity message that the RBAC server has received, across all commits, into a
  ;; set.
  (->> @(:state tu/*rbac*) :events (mapcat #(get-in % [:commit :events])) (map :message) set))

(deftest create-workflow-test
  (testing "both create routes store the workflow and report it"
    (let [id (tu/create-workflow! "alice" workflow)
          {:keys [status body]} (api :post "/v1/command/create-workflow" "alice" (assoc workflow :name "greet2"))]
      (is (= 201 status))
      (is (= "greet2" (get-in (api :get (str "/v1/workflows/" (:id body)) "alice") [:body :name])))
      (is (tu/eventually #(contains? (activity-messages) (format "The workflow 'greet' (%s) was created." id)))))))

(deftest list-and-get-workflows-test
  (let [id (tu/create-workflow! "alice" (assoc workflow :name "aaa-first"))
        {:keys [status body]} (api :get "/v1/workflows?limit=1" "admin")]
    (is (= 200 status))
    (is (= ["aaa-first"] (map :name (:items body))))
    ;; The total counts every workflow, not just the page, so it is at least one.
    (is (<= 1 (get-in body [:pagination :total])))
    (testing "a sensitive constant's value is left out, the others and the steps are shown"
      (let [got (:body (api :get (str "/v1/workflows/" id) "alice"))]
        (is (= {:type "string" :sensitive true} (get-in got [:constants :password])))
        (is (= "hello" (get-in got [:constants :greeting :value])))
        (is (= ["message" "message"] (map :type (:steps got))))))
    (testing "a user permitted no workflows sees an empty list"
      (is (= [] (get-in (api :get "/v1/workflows" "viewer") [:body :items]))))
    (is (= 404 (:status (api :get (str "/v1/workflows/" (random-uuid)) "alice"))))))

(deftest update-workflow-test
  (let [id (tu/create-workflow! "alice" workflow)
        {:keys [status]} (api :put (str "/v1/workflows/" id) "alice" (assoc workflow :name "renamed"))]
    (is (= 200 status))
    (is (= "renamed" (get-in (api :get (str "/v1/workflows/" id) "alice") [:body :name])))
    (is (tu/eventually #(contains? (activity-messages) (format "The workflow 'renamed' (%s) was updated." id))))
    (testing "only the creator may update"
      ;; admin is a superuser, yet updating alice's workflow is refused.
      (is (= 403 (:status (api :put (str "/v1/workflows/" id) "admin" workflow)))))))

(deftest delete-workflow-test
  (let [id (tu/create-workflow! "alice" workflow)]
    (is (= 204 (:status (api :delete (str "/v1/workflows/" id) "alice"))))
    (is (= 404 (:status (api :get (str "/v1/workflows/" id) "alice"))))
    ;; A second delete of the same id answers 404.
    (is (= 404 (:status (api :delete (str "/v1/workflows/" id) "alice"))))
    (is (tu/eventually #(contains? (activity-messages) (format "The workflow 'greet' (%s) was deleted." id))))))

(deftest workflow-validation-and-permissions-test
  (testing "bodies that do not match the schema get 400"
    ;; Each body breaks one rule: no steps, an uppercase constant name, a number constant holding a
    ;; string, an enum variable without options, a message step reading an undeclared variable, and
    ;; an unknown step type. pr-str of the body becomes the failure message.
    (doseq [body [(assoc workflow :steps [])
                  (assoc workflow :constants {:BadName {:type "string" :value "x"}})
                  (assoc workflow :constants {:n {:type "number" :value "5"}})
                  (assoc workflow :variables {:e {:type "enum" :required true}})
                  (update workflow :steps conj {:type "message" :inputs {:message {:source "variable" :value "nope"}}})
                  (update workflow :steps conj {:type "shell" :name "x" :scope {:nodes ["a"]}})]]
      (is (= 400 (:status (api :post "/v1/workflows" "alice" body))) (pr-str body))))
  (testing "malformed JSON gets 400"
    ;; A string body is sent unencoded, so this posts malformed JSON.
    (is (= 400 (:status (api :post "/v1/workflows" "alice" "{")))))
  (testing "without workflow:create a user can neither create, update nor delete"
    (let [id (tu/create-workflow! "alice" workflow)]
      (is (= 403 (:status (api :post "/v1/workflows" "viewer" workflow))))
      (is (= 403 (:status (api :put (str "/v1/workflows/" id) "viewer" workflow))))
      (is (= 403 (:status (api :delete (str "/v1/workflows/" id) "viewer"))))
      ;; viewer cannot even read the workflow by id.
      (is (= 403 (:status (api :get (str "/v1/workflows/" id) "viewer")))))))

(deftest token-check-test
  ;; No token and an unknown token both give 401.
  (is (= 401 (:status (api :get "/v1/workflows" nil))))
  (is (= 401 (:status (tu/api-with-token :get "/v1/workflows" "not-a-token"))))
  ;; Revoking viewer, the last of tu/users, turns its requests into 401 rather than 403. The
  ;; finally restores viewer for the later tests sharing this app.
  (swap! (:state tu/*rbac*) assoc-in [:users (parse-uuid (:id (last tu/users))) :is_revoked] true)
  (try
    (is (= 401 (:status (api :get "/v1/workflows" "viewer"))))
    (finally
      (swap! (:state tu/*rbac*) assoc-in [:users (parse-uuid (:id (last tu/users))) :is_revoked] false))))
