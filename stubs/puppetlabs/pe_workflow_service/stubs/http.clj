;; Shared by the stand-in servers in this folder (RBAC/activity and orchestrator): a JSON HTTP
;; server on the JDK's built-in com.sun.net.httpserver, and a JSON POST client.
(ns puppetlabs.pe-workflow-service.stubs.http
  (:require [cheshire.core :as json]
            [clojure.string :as str]
            [clojure.tools.logging :as log])
  (:import (com.sun.net.httpserver HttpExchange HttpHandler HttpServer)
           (java.net InetSocketAddress URI)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers HttpResponse$BodyHandlers)
           (java.util.concurrent Executors)))

(defn- exchange->request
  [^HttpExchange exchange]
  (let [body (slurp (.getRequestBody exchange))]
    {:method (keyword (str/lower-case (.getRequestMethod exchange)))
     :path (.getPath (.getRequestURI exchange))
     :headers (fn [header-name] (.getFirst (.getRequestHeaders exchange) header-name))
     :body (when-not (str/blank? body) (json/parse-string body true))}))

(defn start-server
  "Serves `handler` on 127.0.0.1:`port`. The handler takes {:method :path :headers :body}, with
  :headers a function of a header name and :body the parsed JSON, and returns [status body]."
  ^HttpServer [port handler]
  (doto (HttpServer/create (InetSocketAddress. "127.0.0.1" (int port)) 0)
    (.createContext "/" (reify HttpHandler
                          (handle [_ exchange]
                            (let [[status body] (try (handler (exchange->request exchange))
                                                     (catch Exception e
                                                       (log/error e "Stub request failed")
                                                       [400 {:kind "bad-request" :msg (str e)}]))
                                  bytes (.getBytes (json/generate-string body) "UTF-8")]
                              (.add (.getResponseHeaders exchange) "Content-Type" "application/json")
                              (.sendResponseHeaders exchange status (alength bytes))
                              (with-open [out (.getResponseBody exchange)]
                                (.write out bytes))))))
    (.setExecutor (Executors/newCachedThreadPool))
    (.start)))

(def ^:private client (HttpClient/newHttpClient))

(defn post-json
  "POSTs the JSON string `body` to `url` with the extra `headers`; returns the status code."
  [url ^String body headers]
  (let [builder (-> (HttpRequest/newBuilder (URI. url))
                    (.header "Content-Type" "application/json")
                    (.POST (HttpRequest$BodyPublishers/ofString body)))]
    (doseq [[k v] headers] (.header builder k v))
    (.statusCode (.send ^HttpClient client (.build builder) (HttpResponse$BodyHandlers/discarding)))))
