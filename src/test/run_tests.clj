;; Test runner for clojure-maven-plugin's test goal: runs the namespaces it lists, prints the
;; totals as one plain line and exits non-zero when an assertion failed or threw.
(require 'clojure.test)

(let [props (doto (java.util.Properties.) (.load (java.io.FileInputStream. (first *command-line-args*))))
      namespaces (for [[k v] props :when (.startsWith (str k) "ns.")] (symbol v))
      _ (apply require namespaces)
      {:keys [test pass fail error]} (apply clojure.test/run-tests namespaces)]
  (shutdown-agents)
  (println (str "Tests: " test ", assertions: " (+ pass fail error)))
  (println (str pass " passed, " (+ fail error) " failed"))
  (System/exit (if (zero? (+ fail error)) 0 1)))
