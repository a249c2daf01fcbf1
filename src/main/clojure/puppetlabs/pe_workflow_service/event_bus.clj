;; Delivers events synchronously, in process, to subscribers held in a vector inside an atom.
;; processEvent reads that vector once per event and calls each subscriber in registration order.
(ns puppetlabs.pe-workflow-service.event-bus
  (:require [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]))

(definterface EventBus
  (registerSubscriber [subscriber])
  (processEvent [event])
  (countSubscribers []))

(deftype ConcreteEventBus [registered-subscribers]
  EventBus

  (countSubscribers [this]
    (count @registered-subscribers))

  (processEvent [this event]
    ;; A failing subscriber is logged and does not stop delivery to the others
    (doseq [subscriber @registered-subscribers]
      (log/trace (i18n/trs "Processing event {0} for subscriber {1}" event (:describe subscriber)))
      (try
        ;; Each subscriber is a map whose :handleEvent value is a function called with the event.
        ((:handleEvent subscriber) event)
        (catch Exception e
          (log/error e (i18n/trs "Error processing event {0} for subscriber {1}: {2}" event (:describe subscriber) (.getMessage e)))))
      (log/trace (i18n/trs "Processed event {0} for subscriber {1}" event (:describe subscriber)))))

  (registerSubscriber [this subscriber]
    ;; conj appends to the vector, and duplicate registrations are kept.
    (swap! registered-subscribers conj subscriber)))

(defn create-event-bus!
  "Create a new instance of ConcreteEventBus with an empty set of registered subscribers."
  [] (->ConcreteEventBus (atom [])))
