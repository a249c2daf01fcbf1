;; Runs a workflow step that turns one value from a workflow run's constants or variables into the
;; step's output message. The step method loads the run (using the step's encryption key) and the
;; step's stored state, then resolves the message from the input source and name. On success it
;; writes the outputs and a "finished" state back to the database and returns :complete. Each
;; failed lookup is logged and returns :failed. Stop only logs, and event logs and returns :done.
(ns puppetlabs.pe-workflow-service.step.message
  (:require [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as workflow-runs]
            [puppetlabs.pe-workflow-service.step.protocols.step-interface :refer [StepInterface]]
            [puppetlabs.pe-workflow-service.step.utils :as utils]))

;; encryption-key is passed to get-workflow-run-by-id whenever a run is loaded for the step.
(deftype MessageStep [encryption-key]
  StepInterface
  (stop [this _db _workflow-run-id _step-index]
    (log/info (i18n/trs "MessageStep stop not implemented yet, skipping")))
  ;; Returns :done whatever event is passed, so the event never changes the step's state.
  (event [this _db _workflow-run-id _step-index _event]
    (log/info (i18n/trs "MessageStep event not implemented yet, skipping"))
    :done)
  (step [this db workflow-run-id step-index]
    (log/debug (i18n/trs "Beginning MessageStep step for workflow run {0}, step index {1}"
                         workflow-run-id
                         step-index))
    (if-let [workflow-run (workflow-runs/get-workflow-run-by-id db workflow-run-id encryption-key)]
      (if-let [current-step-state (workflow-runs/get-workflow-run-step db workflow-run-id step-index)]
        (let [source (get-in current-step-state [:inputs :message :source])
              value (-> current-step-state
                        ;; The stored input name becomes a keyword so it can serve as a key in the
                        ;; run's constants or variables map, e.g. "greeting" becomes :greeting.
                        (get-in [:inputs :message :value])
                        keyword)
              ;; the message is read from the run's constants or, for any other source, its variables
              message (if (= "constant" source)
                        (get-in workflow-run [:constants value :value])
                        (get-in workflow-run [:variables value :value]))]
          ;; A nil or false lookup result counts as not found.
          (if message
            (let [updated-state (-> current-step-state
                                    ;; Any earlier :messages output is replaced by a one-element
                                    ;; vector holding this message.
                                    (assoc-in [:outputs :messages] [message])
                                    (assoc :state "finished"))]
              (workflow-runs/update-workflow-run-step! db
                                                       workflow-run-id
                                                       step-index
                                                       ;; Only :outputs and :state are sent, so the update
                                                       ;; leaves the step's inputs untouched.
                                                       (select-keys updated-state [:outputs :state]))
              (log/info (i18n/trs "Logged output message for workflow run {0}, step {1}: {2}"
                                  workflow-run-id
                                  step-index
                                  message))
              :complete)
            (do
              (log/error (i18n/trs "Value for {0} {1} for workflow {2}, step {3} not found"
                                   source
                                   value
                                   workflow-run-id
                                   step-index))
              ;; Unlike the branches below, this one also records the failure on the stored step,
              ;; because that step exists.
              (utils/set-run-step-state! db workflow-run-id step-index "failed")
              :failed)))
        ;; No step row was found, so nothing is written and only :failed is returned.
        (do
          (log/error (i18n/trs "Step {0} of workflow run {1} not found"
                               step-index
                               workflow-run-id))
          :failed))
      ;; The run itself is missing, so no step state is read or changed.
      (do
        (log/error (i18n/trs "Workflow run {0} not found"
                             workflow-run-id))
        :failed))))
