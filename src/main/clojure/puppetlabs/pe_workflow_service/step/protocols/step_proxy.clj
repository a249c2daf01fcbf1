;; Declares a protocol through which a workflow step at a given index is either advanced or handed
;; an event.
(ns puppetlabs.pe-workflow-service.step.protocols.step-proxy)

(defprotocol StepProxy
  (step [this db workflow steps workflow-run-id step-index]
    "Run a step in the workflow until complete or the steps indicate that it is waiting.")
  (event [this db workflow steps workflow-run-id step-index event]
    "Processes the event for the given step in the workflow."))
