;; Stand-in for the JSON middleware of later puppetlabs ring-middleware releases, which the Debian
;; ring-middleware 1.3.1 lacks. Loading this namespace adds the three members this project calls to
;; puppetlabs.ring-middleware.core, beside the ones that library has.
(ns puppetlabs.ring-middleware.json
  (:require [clojure.string :as str]
            [puppetlabs.ring-middleware.core]
            [puppetlabs.ring-middleware.utils :as utils])
  (:import (com.fasterxml.jackson.core JsonParseException)))

(defn- header-allows-json?
  [value]
  (or (str/blank? value)
      (some? (re-find #"(?i)application/json|application/\*|\*/\*" value))))

(intern 'puppetlabs.ring-middleware.core 'wrap-json-parse-exception-handler
        (fn [handler]
          (fn [request]
            (try
              (handler request)
              (catch JsonParseException e
                (utils/json-response 400 {:kind :json-parse-exception
                                          :msg (.getMessage e)}))))))

(intern 'puppetlabs.ring-middleware.core 'wrap-accepts-json
        (fn [handler]
          (fn [request]
            (if (header-allows-json? (get-in request [:headers "accept"]))
              (handler request)
              (utils/json-response 406 {:kind :not-acceptable
                                        :msg "This route only produces application/json"})))))

(intern 'puppetlabs.ring-middleware.core 'wrap-content-type-json
        (fn [handler]
          (fn [request]
            (if (or (not (#{:post :put :patch} (:request-method request)))
                    (re-find #"(?i)^application/json" (get-in request [:headers "content-type"] "")))
              (handler request)
              (utils/json-response 415 {:kind :unsupported-type
                                        :msg "This route only accepts application/json"})))))
