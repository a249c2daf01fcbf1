;; Declares the calls each workflow step implementation provides, so one runner can start a step,
;; pass it events and stop it, always with a database and workflow run id.
(ns puppetlabs.pe-workflow-service.step.protocols.step-interface)

(defprotocol StepInterface
  (step [this db workflow-run-id step-index]
    "Run a step in the workflow.
  return
    :waiting if the step is waiting for something to complete
    :failed if the step failed
    :complete if the step completed successfully")
  (event [this db workflow-run-id step-index event]
    "Processes the event for the given step in the workflow.
    return
      :next if the next step should be run
      :continue if the event was processed, but the step is waiting for more events
      :failed if the event was processed, but the step failed
      :stopped if the event was processed, but the step was stopped
      :done if the event processing is complete")
  (stop [this db workflow-run-id step-index]
    "Stops a step in the workflow."))
