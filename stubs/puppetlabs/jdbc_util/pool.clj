;; Stand-in for puppetlabs.jdbc-util.pool, which no registry here serves: only the members this
;; project calls. The pool is HikariCP; a background thread waits for the database, applies the
;; *.sql migrations of the migration dir that have not run yet (none in :replica mode), then calls
;; the init function. Connections are handed out only once that has finished.
(ns puppetlabs.jdbc-util.pool
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.tools.logging :as log])
  (:import (com.zaxxer.hikari HikariConfig HikariDataSource)
           (java.net JarURLConnection)
           (java.sql SQLTransientConnectionException)
           (java.util.concurrent ExecutionException)
           (javax.sql DataSource)))

(definterface PoolLifetime
  (close_after_ready [timeout-ms]))

(defn spec->hikari-options
  [{:keys [subprotocol subname user password]}]
  {:jdbc-url (str "jdbc:" subprotocol ":" subname)
   :username user
   :password password})

(defn options->hikari-config
  ^HikariConfig [{:keys [pool-name jdbc-url username password connection-timeout connection-check-timeout]}]
  (doto (HikariConfig.)
    (.setPoolName pool-name)
    (.setJdbcUrl jdbc-url)
    (.setUsername username)
    (.setPassword password)
    (.setConnectionTimeout connection-timeout)
    (.setValidationTimeout connection-check-timeout)
    ;; the pool starts without a database; the init thread waits for it
    (.setInitializationFailTimeout -1)))

(defn- migration-names
  "Names of the .sql files in the classpath directory `dir`, in the order they apply."
  [dir]
  (let [url (io/resource dir)
        names (if (= "jar" (.getProtocol url))
                (let [prefix (str dir "/")]
                  (->> (enumeration-seq (.entries (.getJarFile ^JarURLConnection (.openConnection url))))
                       (map #(.getName ^java.util.jar.JarEntry %))
                       (filter #(str/starts-with? % prefix))
                       (map #(subs % (count prefix)))))
                (map #(.getName ^java.io.File %) (.listFiles (io/file url))))]
    (sort (filter #(str/ends-with? % ".sql") names))))

(defn- migrate!
  [db dir]
  (jdbc/execute! db ["CREATE TABLE IF NOT EXISTS schema_migrations (name text PRIMARY KEY, applied_on timestamptz NOT NULL DEFAULT now())"])
  (let [applied (set (map :name (jdbc/query db ["SELECT name FROM schema_migrations"])))]
    (doseq [migration (migration-names dir)
            :when (not (applied migration))]
      (log/info "Applying migration" migration)
      (jdbc/with-db-transaction [tx db]
        (with-open [statement (.createStatement (jdbc/db-connection tx))]
          (.execute statement (slurp (io/resource (str dir "/" migration)))))
        (jdbc/insert! tx :schema_migrations {:name migration})))))

(defn- wait-and-initialize!
  [datasource {:keys [migration-db migration-dir replication-mode]} init-fn]
  (loop []
    (when-not (try (jdbc/query migration-db ["SELECT 1"])
                   (catch Exception e
                     (log/warn "Database not reachable yet, retrying:" (.getMessage e))
                     (Thread/sleep 1000)
                     false))
      (recur)))
  (when-not (= :replica replication-mode)
    (migrate! migration-db migration-dir))
  (init-fn {:datasource datasource}))

(deftype DelayedInitPool [^HikariDataSource datasource init timeout-ms]
  DataSource
  (getConnection [_]
    (let [ready (try (deref init timeout-ms ::timed-out)
                     (catch ExecutionException e
                       (throw (SQLTransientConnectionException. "Database initialization failed" (.getCause e)))))]
      (when (= ::timed-out ready)
        (throw (SQLTransientConnectionException. "Database initialization has not finished")))
      (.getConnection datasource)))

  PoolLifetime
  (close_after_ready [_ timeout-ms]
    (deref init timeout-ms nil)
    (future-cancel init)
    (.close datasource)))

(defn connection-pool-with-delayed-init
  "A DataSource that hands out pooled connections once migrations and `init-fn` have run;
  getConnection waits up to `timeout-ms` for that."
  [^HikariConfig config options init-fn timeout-ms]
  (let [datasource (HikariDataSource. config)
        init (future (wait-and-initialize! datasource options init-fn))]
    (->DelayedInitPool datasource init timeout-ms)))
