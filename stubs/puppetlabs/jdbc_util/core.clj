;; Stand-in for puppetlabs.jdbc-util.core, which no registry here serves: only the jsonb helpers
;; this project calls. Values go to PostgreSQL as jsonb PGobjects and come back with keyword keys.
(ns puppetlabs.jdbc-util.core
  (:require [cheshire.core :as json])
  (:import (org.postgresql.util PGobject)))

(defn obj->jsonb
  "Wraps a Clojure value as a jsonb PGobject."
  [obj]
  (doto (PGobject.)
    (.setType "jsonb")
    (.setValue (json/generate-string obj))))

(defn parse-jsonb-object
  "Parses a jsonb PGobject read from a row; SQL NULL stays nil."
  [^PGobject obj]
  (when obj
    (json/parse-string (.getValue obj) true)))

(defn jsonb-converter
  "Returns a row function that parses the jsonb columns named by `ks` that the row holds."
  [& ks]
  (fn [row]
    (reduce (fn [acc k]
              (if (contains? acc k)
                (update acc k parse-jsonb-object)
                acc))
            row
            ks)))
