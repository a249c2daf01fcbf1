;; Stand-in for the RBAC service and the activity service, which are not here. It serves the calls
;; that rbac-client and rbac.clj make (token check, permissions, subjects, issuing tokens) and the
;; activity reporter's POST /v2/events, for the users in a JSON file:
;;   [{"login": "admin", "password": "...", "is_superuser": true},
;;    {"login": "alice", "password": "...", "permissions": ["workflow:create:*", "workflow:run:*"]}]
;; A user logs in with POST /v1/auth/token {"login", "password", "lifetime"}; only tokens it issued
;; and that have not expired are valid. Start: clojure.main -m puppetlabs.pe-workflow-service.stubs.rbac <port> <users.json>
(ns puppetlabs.pe-workflow-service.stubs.rbac
  (:require [cheshire.core :as json]
            [clojure.string :as str]
            [puppetlabs.pe-workflow-service.stubs.http :as http])
  (:import (java.security SecureRandom)
           (java.time Instant)
           (java.util Base64 UUID)))

(defn- new-token []
  (let [bytes (byte-array 32)]
    (.nextBytes (SecureRandom.) bytes)
    (.encodeToString (.withoutPadding (Base64/getUrlEncoder)) bytes)))

(defn- lifetime->expiration
  "Lifetimes are seconds, or a number with a unit s, m, h, d or y; \"0\" does not expire (100y)."
  [lifetime]
  (let [[_ amount unit] (re-matches #"(\d+)([smhdy]?)" (str (or lifetime "1h")))
        seconds (* (Long/parseLong amount) ({"" 1 "s" 1 "m" 60 "h" 3600 "d" 86400 "y" 31536000} unit))]
    (.plusSeconds (Instant/now) (if (zero? seconds) (* 100 31536000) seconds))))

(defn- issue-token! [state user-id lifetime]
  (let [token (new-token)]
    (swap! state assoc-in [:tokens token] {:user-id user-id :expiration (lifetime->expiration lifetime)})
    token))

(defn- subject [user]
  (-> (select-keys user [:id :login :is_revoked :is_superuser])
      (assoc :display_name (:login user) :is_remote false :is_group false
             :role_ids [] :inherited_role_ids [] :group_ids [])))

(defn- token-user
  "[user nil] for a valid token, else [nil error-kind]."
  [state token]
  (let [{:keys [user-id expiration]} (get-in @state [:tokens token])
        user (get-in @state [:users user-id])]
    (cond
      (nil? user) [nil "puppetlabs.rbac/invalid-token"]
      (.isBefore expiration (Instant/now)) [nil "puppetlabs.rbac/token-expired"]
      (:is_revoked user) [nil "puppetlabs.rbac/user-revoked"]
      :else [user nil])))

(defn- permitted? [user {:keys [object_type action instance]}]
  (or (:is_superuser user)
      (some (fn [perm]
              (let [[t a i] (str/split perm #":" 3)]
                ;; Only the instance part may be a wildcard here, whereas real RBAC also accepts *
                ;; for the object type and the action, as in the *:*:* permission; a user listed
                ;; with *:*:* is therefore permitted nothing unless is_superuser is set.
                (and (= t object_type) (= a action) (or (= i "*") (= i instance)))))
            (:permissions user))))

(defn- handle [state {:keys [method path headers body]}]
  (let [segments (vec (rest (str/split path #"/")))]
    (condp = [method (vec (take 2 segments))]
      [:post ["v1" "auth"]]
      (if-let [user (first (filter #(and (= (:login %) (:login body)) (= (:password %) (:password body)))
                                   (vals (:users @state))))]
        [200 {:token (issue-token! state (:id user) (:lifetime body))}]
        [401 {:kind "puppetlabs.rbac/authentication-failed" :msg "Invalid login or password"}])

      [:post ["v2" "auth"]]
      (let [[user error] (token-user state (:token body))]
        (if user
          [200 (assoc (subject user) :expiration (str (get-in @state [:tokens (:token body) :expiration])))]
          [401 {:kind error :msg "The token is not valid"}]))

      [:post ["v1" "tokens"]]
      (let [[user error] (token-user state (headers "X-Authentication"))]
        (if user
          [200 {:token (issue-token! state (:id user) (:lifetime body))}]
          [401 {:kind error :msg "The token is not valid"}]))

      [:post ["v1" "permitted"]]
      (let [user (get-in @state [:users (UUID/fromString (:token body))])]
        [200 (mapv #(boolean (and user (not (:is_revoked user)) (permitted? user %))) (:permissions body))])

      [:get ["v1" "permitted"]]
      (let [[_ _ object-type action user-id] segments
            user (get-in @state [:users (UUID/fromString user-id)])]
        [200 (if (:is_superuser user)
               ["*"]
               ;; The same limit holds for listing: only permissions whose object type and action
               ;; match exactly contribute their instance, so a *:*:* entry lists nothing here.
               (vec (for [perm (:permissions user)
                          :let [[t a i] (str/split perm #":" 3)]
                          :when (and (= t object-type) (= a action))]
                      i)))])

      [:get ["v1" "users"]]
      (if-let [user (get-in @state [:users (UUID/fromString (get segments 2))])]
        [200 (subject user)]
        [404 {:kind "not-found" :msg "No such user"}])

      [:post ["v2" "events"]]
      (do (println "Activity reported:" (json/generate-string body))
          (swap! state update :events conj body)
          [200 {}])

      [404 {:kind "not-found" :msg (str "No route " path)}])))

(defn start!
  "Starts the stand-in on `port` for `users` (maps as in the users file). Returns {:server :state};
  the state atom holds :users by id, issued :tokens and reported activity :events."
  [port users]
  (let [state (atom {:users (into {} (for [user users
                                            :let [id (if (:id user) (UUID/fromString (str (:id user))) (UUID/randomUUID))]]
                                        [id (assoc user :id id :is_revoked (boolean (:is_revoked user)))]))
                     :tokens {}
                     :events []})]
    {:server (http/start-server port (partial handle state))
     :state state}))

(defn -main [port users-file]
  (start! (Integer/parseInt port) (json/parse-string (slurp users-file) true))
  (println "RBAC and activity stand-in listening on port" port))
