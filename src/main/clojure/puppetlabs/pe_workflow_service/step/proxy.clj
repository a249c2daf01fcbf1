;; Runs the steps of a workflow run in order and hands each one to the handler for its type: task,
;; plan, ansible or message. `step` runs the step at an index and moves on to the next while each
;; returns :complete. It halts on :waiting until `event` brings an async reply, and `event` maps
;; that reply to completing, failing, stopping, holding or advancing the run. Both paths write run
;; status through the workflow-runs and utils helpers. A run flagged as stopping is marked stopped
;; before its next step starts.
(ns puppetlabs.pe-workflow-service.step.proxy
  (:require [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.postgres.workflow-runs :as pwr]
            [puppetlabs.pe-workflow-service.step.ansible :refer [->AnsibleStep]]
            [puppetlabs.pe-workflow-service.step.message :refer [->MessageStep]]
            [puppetlabs.pe-workflow-service.step.plan :refer [->PlanStep]]
            [puppetlabs.pe-workflow-service.step.protocols.step-interface :as si]
            [puppetlabs.pe-workflow-service.step.protocols.step-proxy :refer [StepProxy]]
            [puppetlabs.pe-workflow-service.step.task :refer [->TaskStep]]
            [puppetlabs.pe-workflow-service.step.utils :as utils]
            [schema.core :as s])
  (:import (java.util UUID)
           (puppetlabs.pe_workflow_service.step.ansible AnsibleStep)
           (puppetlabs.pe_workflow_service.step.message MessageStep)
           (puppetlabs.pe_workflow_service.step.plan PlanStep)
           (puppetlabs.pe_workflow_service.step.task TaskStep)))

;; Returns a function that takes the same arguments as si/step. Any exception from the handler is
;; logged, stored as the step's error message and turned into :failed, so `step` always gets a
;; result keyword instead of an exception.
(defn wrapped-step-fn
  "Wraps a step function to add logging and error handling."
  [step-runner step-type]
  (fn [db workflow-run-id step-index]
    (log/debug (i18n/trs "Starting {0} step for workflow run {1}, step index {2}" step-type workflow-run-id step-index))
    (try
      (let [result (si/step step-runner db workflow-run-id step-index)]
        (log/debug (i18n/trs "{0} step for workflow run {1}, step index {2} completed with result: {3}" step-type workflow-run-id step-index result))
        result)
      (catch Exception e
        (log/error e (i18n/trs "{0} step for workflow run {1}, step index {2} failed with exception" step-type workflow-run-id step-index))
        ;; This records the failure only on the step; the caller marks the whole run failed when it
        ;; sees :failed.
        (utils/mark-step-failed-with-error-message! db workflow-run-id step-index (i18n/trs "Step failed with exception: {0}" (.getMessage e)))
        :failed))))

(deftype ConcreteStepProxy
  [^TaskStep task-step ^PlanStep plan-step ^AnsibleStep ansible-step ^MessageStep message-step]

  StepProxy
  (event [this db workflow steps workflow-run-id step-index in-event]
    (log/trace (i18n/trs "Processing event for step {0} in workflow run {1}" step-index workflow-run-id))
    ;; An index at or past the end of the list has no step to receive the event, so the run is
    ;; marked complete instead.
    (if (< step-index (count steps))
      ;; keyword accepts the :type whether it is stored as a string or a keyword. A type not listed
      ;; in the case throws IllegalArgumentException, and nothing here catches it.
      (let [step (nth steps step-index)
            result (case (keyword (:type step))
                    :ansible (si/event ansible-step db workflow-run-id step-index in-event)
                    :task (si/event task-step db workflow-run-id step-index in-event)
                    :plan (si/event plan-step db workflow-run-id step-index in-event)
                    :message (si/event message-step db workflow-run-id step-index in-event))]
        ;; :done completes the whole run, :next resumes `step` at the following index, and
        ;; :continue leaves the step open for more events. Any other value throws, because this
        ;; case has no default.
        (case result
          :done (do
                  (pwr/set-workflow-run-complete db workflow-run-id)
                  (log/info (i18n/trs "Event for step {0} in workflow run {1} completed" step-index workflow-run-id)))
          :next (do
                  (log/debug (i18n/trs "Event for step {0} in workflow run {1} is continuing to next step" step-index workflow-run-id))
                  ;; Going through `step` means the next step still gets the stopping check and has
                  ;; its index recorded.
                  (.step this db workflow steps workflow-run-id (inc step-index)))
          :failed (do
                    (pwr/set-workflow-run-failed db workflow-run-id)
                    (log/info (i18n/trs "Event for step {0} in workflow run {1} failed" step-index workflow-run-id)))
          :continue (log/debug (i18n/trs "Event for step {0} in workflow run {1} is remaining on the same step" step-index workflow-run-id))
          :stopped (do
                     (utils/set-workflow-run-stopped! db workflow-run-id)
                     (log/info (i18n/trs "Event for step {0} in workflow run {1} stopped" step-index workflow-run-id)))))
      (do
        (pwr/set-workflow-run-complete db workflow-run-id)
        (log/trace (i18n/trs "No more steps to process in workflow run {0}" workflow-run-id)))))

  (step [this db workflow steps workflow-run-id step-index]
    ;; This check runs before every step, including each recursive call, so a stop request takes
    ;; effect at the next step boundary.
    (if-not (utils/workflow-run-is-stopping? db workflow-run-id)
      (do
        (log/trace (i18n/trs "Running step {0} in workflow run {1}" step-index workflow-run-id))
        (if (< step-index (count steps))
          (do
            ;; The index is recorded before the step runs, so the run's current step matches the
            ;; step that later async events refer to.
            (pwr/set-workflow-current-run-step db workflow-run-id step-index)
            (let [step (nth steps step-index)
                  result (case (keyword (:type step))
                           :ansible ((wrapped-step-fn ansible-step :ansible) db workflow-run-id step-index)
                           :task ((wrapped-step-fn task-step :task) db workflow-run-id step-index)
                           :plan ((wrapped-step-fn plan-step :plan) db workflow-run-id step-index)
                           :message ((wrapped-step-fn message-step :message) db workflow-run-id step-index))]
              ;; For example, with three steps that all complete, the indexes 0, 1 and 2 run in
              ;; turn. Index 3 then falls to the else branch, which marks the run complete.
              ;; :waiting returns without advancing, and `event` resumes the run later. Each
              ;; completing step adds one level of recursion.
              (case result
                :complete (do
                            (log/info (i18n/trs "Step {0} in workflow run {1} completed successfully" step-index workflow-run-id))
                            (.step this db workflow steps workflow-run-id (inc step-index)))
                :waiting (log/debug (i18n/trs "Step {0} in workflow run {1} is waiting for an async update" step-index workflow-run-id))
                :failed (do
                          (pwr/set-workflow-run-failed db workflow-run-id)
                          (log/error (i18n/trs "Step {0} in workflow run {1} failed" step-index workflow-run-id))))))
          (do
            (log/info (i18n/trs "No more steps to run in workflow run {0}" workflow-run-id))
            (pwr/set-workflow-run-complete db workflow-run-id))))
      (do
        (utils/set-workflow-run-stopped! db workflow-run-id)
        (log/info (i18n/trs "Stopping workflow run {0} at step {1}" workflow-run-id step-index))))))

;; The message handler receives only the encryption key. The task, plan and ansible handlers share
;; the same seven settings.
(s/defn create-step-proxy :- ConcreteStepProxy
  "Creates a new step proxy that can be used to run steps in the workflow."
  [encryption-key :- s/Str
   encryption-key-id :- UUID
   rbac-url :- s/Str
   orchestrator-url :- s/Str
   http-client
   short-lived-token-duration :- s/Str
   callback-url-prefix :- s/Str]
  (log/info (i18n/trs "Creating step proxy"))
  (let [task-step (->TaskStep encryption-key encryption-key-id rbac-url orchestrator-url http-client short-lived-token-duration callback-url-prefix)
        plan-step (->PlanStep encryption-key encryption-key-id rbac-url orchestrator-url http-client short-lived-token-duration callback-url-prefix)
        ansible-step (->AnsibleStep encryption-key encryption-key-id rbac-url orchestrator-url http-client short-lived-token-duration callback-url-prefix)
        message-step (->MessageStep encryption-key)]
    ;; The argument order must match the deftype fields: task, plan, ansible, message.
    (->ConcreteStepProxy task-step plan-step ansible-step message-step)))
