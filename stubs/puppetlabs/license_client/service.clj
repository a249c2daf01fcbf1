;; Stand-in for the licence client service (LicenseClientService), whose licence server is not
;; here. It always refuses: get-entitlements returns no entitlements.
(ns puppetlabs.license-client.service
  (:require [puppetlabs.trapperkeeper.core :refer [defservice]]))

(defprotocol LicenseClientService
  (get-entitlements [this]
    "The entitlement strings of the current licence."))

(defservice license-client-service
  LicenseClientService
  []
  (get-entitlements [this] []))
