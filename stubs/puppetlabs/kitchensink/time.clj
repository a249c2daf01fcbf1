;; Stand-in for puppetlabs.kitchensink.time, which the Debian kitchensink lacks: only the unit
;; conversions this project calls.
(ns puppetlabs.kitchensink.time)

(defn sec->ms [seconds] (* seconds 1000))

(defn min->ms [minutes] (* minutes 60 1000))

(defn days->ms [days] (* days 24 60 60 1000))

(defn hours->min [hours] (* hours 60))

(defn days->hours [days] (* days 24))
