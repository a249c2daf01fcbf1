;; Stand-in for puppetlabs.jdbc-util.migration, which no registry here serves: only the member
;; this project calls.
(ns puppetlabs.jdbc-util.migration)

(defn spec->migration-db-spec
  "The db-spec that migrations run with: :migration-user and :migration-password when given,
  else the spec's own user and password."
  [db-spec]
  (-> db-spec
      (assoc :user (:migration-user db-spec (:user db-spec))
             :password (:migration-password db-spec (:password db-spec)))
      (dissoc :migration-user :migration-password)))
