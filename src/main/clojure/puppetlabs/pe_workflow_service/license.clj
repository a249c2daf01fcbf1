;; Decides whether the license grants advanced orchestration: check-is-entitled? calls a
;; caller-supplied zero-argument function for the entitlement list and tests each entry against a
;; private set of required names.
(ns puppetlabs.pe-workflow-service.license
  "License entitlement helpers for pe-workflow-service.

  License data is provided by the LicenseClientService from trapperkeeper-services,
  which handles fetching, caching, and background refresh. This namespace contains
  only the entitlement-check logic specific to the workflow service."
  (:require [schema.core :as schema]))

;; Used as a function by some, so a string in the set returns itself and any other value returns
;; nil; adding a name here makes any one listed name enough.
(def ^:private entitlement-check
  "The set of entitlements required for advanced orchestration functionality."
  #{"ADVANCED_ORCHESTRATION"})

(schema/defn check-is-entitled? :- schema/Bool
  "Returns true if the current license includes the ADVANCED_ORCHESTRATION entitlement.

  Calls the supplied get-entitlements function to retrieve the current entitlement
  list from the LicenseClientService cache and checks for ADVANCED_ORCHESTRATION
  membership.

  Parameters:
    get-entitlements - (IFn) 0-arity function obtained from a LicenseClientService
                       dependency injection that returns a vector of entitlement
                       strings (e.g. [\"ADVANCED_ORCHESTRATION\"]). Must not be nil.

  Returns:
    Boolean - true if ADVANCED_ORCHESTRATION is present in the entitlement list,
              false otherwise."
  [get-entitlements :- (schema/pred ifn? "ifn?")]
  ;; some yields the first exactly matching string or nil, so an empty or nil list gives nil, which
  ;; boolean turns into false; for example ["X" "ADVANCED_ORCHESTRATION"] yields true.
  (boolean (some entitlement-check (get-entitlements))))
