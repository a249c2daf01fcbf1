;; Builds activity-service commit records for workflow creation, update and deletion and for
;; workflow-run creation, then passes each one to a caller-supplied report-activity! function. Each
;; function puts together a map naming the service, the acting user as subject, the affected
;; object, and a single event whose message embeds the object's name and id. It logs at debug level
;; before sending. Exceptions thrown by the reporter are caught and logged, so a failing activity
;; service never propagates an exception to the caller.
(ns puppetlabs.pe-workflow-service.activity
  (:require [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]))

(defn report-workflow-creation!
  [report-activity! user workflow-id workflow-name]
  ;; The subject takes :id and :login from the user map, so a user missing those keys yields nil
  ;; fields rather than an error. For example, workflow-name "deploy" with id "42" gives the
  ;; message "The workflow 'deploy' (42) was created."; a nil name is printed as "null" by format.
  (let [commit {:service {:id "pe-workflow"}
                :subject {:id (:id user) :name (:login user) :type "users"}
                :object {:id workflow-id :name workflow-name :type "workflow"}
                :events [{:type "create"
                          :what "workflow"
                          :description "create_workflow"
                          :message (format "The workflow '%s' (%s) was created."
                                           workflow-name workflow-id)}]}]
    (log/debug (i18n/trs "Reporting to activity service: user {0} ({1}) created workflow {2}"
                         (:login user) (:id user) workflow-id))
    ;; Only the reporter call is guarded, so the debug line is written even when reporting then
    ;; fails. The commit is wrapped under :commit because that is the argument shape passed to
    ;; report-activity!.
    (try
      (report-activity! {:commit commit})
      (catch Exception e
        (log/error e (i18n/trs "Error reporting to activity service: {0}" e))))))

(defn report-workflow-update!
  [report-activity! user workflow-id workflow-name]
  ;; Same commit shape as creation; only the event :type, :description and the verb in the message
  ;; differ.
  (let [commit {:service {:id "pe-workflow"}
                :subject {:id (:id user) :name (:login user) :type "users"}
                :object {:id workflow-id :name workflow-name :type "workflow"}
                :events [{:type "update"
                          :what "workflow"
                          :description "update_workflow"
                          :message (format "The workflow '%s' (%s) was updated."
                                           workflow-name workflow-id)}]}]
    (log/debug (i18n/trs "Reporting to activity service: user {0} ({1}) updated workflow {2}"
                         (:login user) (:id user) workflow-id))
    (try
      (report-activity! {:commit commit})
      (catch Exception e
        (log/error e (i18n/trs "Error reporting to activity service: {0}" e))))))

(defn report-workflow-deletion!
  [report-activity! user workflow-id workflow-name]
  ;; Identical structure with the "delete" event; the name is passed in by the caller, so it must
  ;; be known before the workflow is removed.
  (let [commit {:service {:id "pe-workflow"}
                :subject {:id (:id user) :name (:login user) :type "users"}
                :object {:id workflow-id :name workflow-name :type "workflow"}
                :events [{:type "delete"
                          :what "workflow"
                          :description "delete_workflow"
                          :message (format "The workflow '%s' (%s) was deleted."
                                           workflow-name workflow-id)}]}]
    (log/debug (i18n/trs "Reporting to activity service: user {0} ({1}) deleted workflow {2}"
                         (:login user) (:id user) workflow-id))
    (try
      (report-activity! {:commit commit})
      (catch Exception e
        (log/error e (i18n/trs "Error reporting to activity service: {0}" e))))))


(defn report-workflow-run-creation!
  [report-activity! user workflow-run-id workflow-run-name]
  ;; Here the object and event use the type "workflow_run" rather than "workflow", so the activity
  ;; service records runs apart from workflow definitions.
  (let [commit {:service {:id "pe-workflow"}
                :subject {:id (:id user) :name (:login user) :type "users"}
                :object {:id workflow-run-id :name workflow-run-name :type "workflow_run"}
                :events [{:type "create"
                          :what "workflow_run"
                          :description "create_workflow_run"
                          :message (format "The workflow run '%s' (%s) was created."
                                           workflow-run-name workflow-run-id)}]}]
    (log/debug (i18n/trs "Reporting to activity service: user {0} ({1}) created workflow run {2}"
                         (:login user) (:id user) workflow-run-id))
    (try
      (report-activity! {:commit commit})
      ;; The error is logged with the exception attached and its text in the message, and the
      ;; function then returns normally.
      (catch Exception e
        (log/error e (i18n/trs "Error reporting to activity service: {0}" e))))))
