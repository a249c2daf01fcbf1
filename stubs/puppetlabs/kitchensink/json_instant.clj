;; Stand-in for the java.time.Instant JSON encoder of later kitchensink releases: Debian's
;; kitchensink 3.2.1 add-common-json-encoders! registers only joda DateTime. Loading this namespace
;; makes add-common-json-encoders! also encode an Instant as its ISO-8601 string.
(ns puppetlabs.kitchensink.json-instant
  (:require [cheshire.generate :as generate]
            [puppetlabs.kitchensink.json])
  (:import (com.fasterxml.jackson.core JsonGenerator)
           (java.time Instant)))

(alter-var-root #'puppetlabs.kitchensink.json/add-common-json-encoders!
                (fn [add-common-json-encoders!]
                  (memoize (fn []
                             (add-common-json-encoders!)
                             (generate/add-encoder Instant (fn [^Instant instant ^JsonGenerator generator]
                                                             (.writeString generator (str instant))))))))
