;; Builds the service's HTTP route tree with comidi: handlers for the workflow and workflow-run
;; APIs, plus an external callback endpoint, all placed under the configured API prefix. Each route
;; hands the shared options map and the Ring request to a handler in the workflows, workflow-runs
;; or callbacks namespaces. The versioned API and the callback API get the same error-handling and
;; JSON middleware stack, but only the versioned API also gets RBAC token and entitlement checks.
(ns puppetlabs.pe-workflow-service.routes
  (:require [puppetlabs.comidi :as comidi]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.pe-workflow-service.callbacks :as callbacks]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.utils :refer [wrap-entitlement-check wrap-invalid-payload-error wrap-permissions-error-handler wrap-schema-validate-exception-handler]]
            [puppetlabs.pe-workflow-service.workflow-runs :as workflow-runs]
            [puppetlabs.pe-workflow-service.workflows :as workflows]
            [puppetlabs.rbac-client.middleware.authentication :as rbac]
            [puppetlabs.ring-middleware.core :as rmc]
            [puppetlabs.ring-middleware.json]
            [ring.middleware.keyword-params :refer [wrap-keyword-params]]
            [ring.middleware.params :refer [wrap-params]])
  (:import (java.util UUID)))

;; Action-style endpoints that live under /command, as a counterpart to the resource-style
;; /workflows paths.
(defn- command-api-routes
  [options]
  (comidi/context
    "/command"
    (comidi/POST "/create-workflow" request (workflows/handle-create-workflow options request))
    (comidi/POST "/run" request (workflow-runs/handle-create-workflow-run options request))
    (comidi/POST "/stop" request (workflow-runs/handle-stop-workflow-run options request))))

(defn- workflows-api-routes
  [options]
  (comidi/context
    "/workflows"
    (comidi/GET "" request (workflows/handle-list-workflows options request))
    ;; This route and POST /command/create-workflow both call handle-create-workflow, so the two
    ;; paths behave the same.
    (comidi/POST "" request (workflows/handle-create-workflow options request))
    (comidi/GET ["/" [schemas/uuid-regex :id]] request
                ;; The id is read from the keyword key first and from the string key "id" only if
                ;; the keyword is absent. This covers params keyed either way; the path segment has
                ;; already matched schemas/uuid-regex.
                (let [id (get-in request [:params :id] (get-in request [:params "id"]))]
                  (workflows/handle-get-workflow options id request)))
    (comidi/DELETE ["/" [schemas/uuid-regex :id]] request
                   (let [id (get-in request [:params :id] (get-in request [:params "id"]))]
                     (workflows/handle-delete-workflow options id request)))
    (comidi/PUT ["/" [schemas/uuid-regex :id]] request
                (let [id (get-in request [:params :id] (get-in request [:params "id"]))]
                  (workflows/handle-update-workflow options id request)))))

(defn- workflow-runs-api-routes
  [options]
  (comidi/context
    "/workflow-runs"
    (comidi/GET "" request (workflow-runs/handle-list-workflow-runs options request))
    (comidi/GET ["/" [schemas/uuid-regex :id]] request
                (let [id (get-in request [:params :id] (get-in request [:params "id"]))]
                  (workflow-runs/handle-get-workflow-run options id request)))))

;; With ->, each wrap-routes call wraps everything before it, so the last one is the outermost. On
;; a request, the entitlement check runs first, then the RBAC token check, then uncaught-error
;; handling and JSON content checks. wrap-params must stay outside wrap-keyword-params so that
;; string params exist before they are keywordised.
(defn authenticated-routes
  [options]
  (-> (comidi/context
        "/v1"
        (command-api-routes options)
        (workflows-api-routes options)
        (workflow-runs-api-routes options)
        ;; Paths under /v1 that match no route above get this translated 404 message.
        (comidi/not-found (i18n/tru "Resource not found.")))
      (comidi/wrap-routes rmc/wrap-json-parse-exception-handler)
      (comidi/wrap-routes wrap-schema-validate-exception-handler)
      (comidi/wrap-routes wrap-invalid-payload-error)
      (comidi/wrap-routes wrap-permissions-error-handler)
      (comidi/wrap-routes wrap-keyword-params)
      (comidi/wrap-routes wrap-params)
      (comidi/wrap-routes rmc/wrap-accepts-json)
      (comidi/wrap-routes rmc/wrap-content-type-json)
      (comidi/wrap-routes rmc/wrap-uncaught-errors)
      (comidi/wrap-routes (partial rbac/wrap-token-only-access (:rbac-service options)))
      (comidi/wrap-routes (partial wrap-entitlement-check (:get-entitlements options)))))

;; The same middleware stack as authenticated-routes, minus the RBAC token and entitlement
;; wrappers.
(defn- callback-api-routes
  [options]
  (-> (comidi/context "/ext/callback"
                      (comidi/POST ["/" [schemas/uuid-regex :id]] request
                                   (let [id (get-in request [:params :id] (get-in request [:params "id"]))]
                                     ;; Unlike the other handlers, this one receives the id already
                                     ;; parsed into a java.util.UUID.
                                     (callbacks/handle-callback options (UUID/fromString id) request)))
                      (comidi/not-found (i18n/tru "Resource not found.")))
      (comidi/wrap-routes rmc/wrap-json-parse-exception-handler)
      (comidi/wrap-routes wrap-schema-validate-exception-handler)
      (comidi/wrap-routes wrap-invalid-payload-error)
      (comidi/wrap-routes wrap-permissions-error-handler)
      (comidi/wrap-routes wrap-keyword-params)
      (comidi/wrap-routes wrap-params)
      (comidi/wrap-routes rmc/wrap-accepts-json)
      (comidi/wrap-routes rmc/wrap-content-type-json)
      (comidi/wrap-routes rmc/wrap-uncaught-errors)))

;; :api-prefix is the outer path segment for both route groups. The authenticated group, with its
;; /v1 context, is listed ahead of /ext/callback.
(defn api-routes
  [{:keys [api-prefix] :as options}]
  (comidi/context api-prefix
                  (authenticated-routes options)
                  (callback-api-routes options)))
