;; Records one node's progress within a step of a workflow run. Four thin wrappers each fix a
;; status string and pass everything to handle-node-event. In one repeatable-read transaction,
;; handle-node-event optionally reads the node's stored result, writes the new status and output,
;; then logs the change.
(ns puppetlabs.pe-workflow-service.step.node-events
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as workflow-runs]
            [schema.core :as s])
  (:import java.util.UUID))

(def node-events #{"node_finished" "node_failed" "node_running"})

;; Shared worker; event-type must be one of four status strings, each matching a wrapper below.
(s/defn handle-node-event
  [db
   workflow-run-id :- UUID
   step-index
   node-name :- s/Str
   output
   event-type :- (s/enum "running" "failed" "finished" "skipped")
   merge? :- s/Bool]
  ;; Read and write share one repeatable-read transaction, so a merge builds on the row it just
  ;; read rather than on a concurrently changed one.
  (jdbc/db-transaction*
    db
    (fn [tx]
      ;; When merging, append the new output to the node's stored result.
      (let [new-output (if merge?
                         ;; vec turns a missing result into an empty vector, so a first merge
                         ;; stores [output], while a stored [a] becomes [a output]. Without merge
                         ;; the stored result is replaced outright.
                         (conj (vec
                                 (:result (workflow-runs/get-workflow-run-step-node tx workflow-run-id step-index node-name)))
                               output)
                         output)]
        (workflow-runs/update-workflow-run-step-node! tx
                                                      workflow-run-id
                                                      step-index
                                                      node-name
                                                      event-type
                                                      new-output)
        ;; Placeholders are positional: {0} node, {1} run, {2} step, {3} status.
        (log/info (i18n/trs "Node {0} marked \"{3}\" in output for workflow run {1}, step {2}."
                            node-name
                            workflow-run-id
                            step-index
                            event-type))))
    {:isolation :repeatable-read}))

;; Marks the node running; the wrappers below differ only in the status they pass.
(s/defn handle-node-running
  [db
   workflow-run-id :- UUID
   step-index
   node-name :- s/Str
   output
   merge?]
  (handle-node-event db workflow-run-id step-index node-name output "running" merge?))

(s/defn handle-node-skipped
  [db
   workflow-run-id :- UUID
   step-index
   node-name :- s/Str
   output
   merge?]
  (handle-node-event db workflow-run-id step-index node-name output "skipped" merge?))

(s/defn handle-node-failed
  [db
   workflow-run-id :- UUID
   step-index
   node-name :- s/Str
   output
   merge?]
  (handle-node-event db workflow-run-id step-index node-name output "failed" merge?))

(s/defn handle-node-finished
  [db
   workflow-run-id :- UUID
   step-index
   node-name :- s/Str
   output
   merge?]
  (handle-node-event db workflow-run-id step-index node-name output "finished" merge?))
