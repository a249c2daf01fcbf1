;; Stand-in for the clj-uuid library, which no registry here serves: only `v7`, the member this
;; project calls, handing on to java-uuid-generator's time-ordered (version 7) generator.
(ns clj-uuid
  (:import (com.fasterxml.uuid Generators)
           (com.fasterxml.uuid.impl TimeBasedEpochGenerator)))

(def ^:private ^TimeBasedEpochGenerator v7-generator (Generators/timeBasedEpochGenerator))

(defn v7
  "Returns a new time-ordered version 7 java.util.UUID."
  []
  (.generate v7-generator))
