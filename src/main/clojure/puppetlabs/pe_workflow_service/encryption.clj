;; Manages the service's encryption key file and uses AES-GCM to encrypt and decrypt workflow
;; constants and variables. extract-key-file reads keys.json from the configured directory, first
;; creating it with a 512-bit random number encoded as unpadded URL-safe base64 if it is missing. A
;; key string is hashed with SHA-256 into an AES key. Each value is JSON-encoded, then encrypted
;; with a fresh IV into an {:iv :ciphertext} map. The decrypt functions decrypt only values of that
;; shape and pass all other values through unchanged.
(ns puppetlabs.pe-workflow-service.encryption
  (:require [cheshire.core :as json]
            [clj-uuid :as uuid]
            [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.kitchensink.time :as time]
            [puppetlabs.pe-workflow-service.schemas :as schemas]
            [puppetlabs.pe-workflow-service.utils :refer [filename-timestamp-formatter list->vec log-and-throw+]]
            [schema.core :as schema])
  (:import (java.io File)
           (java.security MessageDigest SecureRandom)
           (java.time ZoneOffset ZonedDateTime)
           (java.time.format DateTimeFormatter)
           (java.util Base64 Base64$Encoder Random)
           (javax.crypto Cipher SecretKey)
           (javax.crypto.spec GCMParameterSpec SecretKeySpec)))

;; Omits trailing '=' padding; the standard URL decoder used in b64-decode still accepts unpadded
;; input.
(def url-safe-base64-encoder (.withoutPadding (Base64/getUrlEncoder)))

(defn b64-encode
  [^bytes bs]
  (.encodeToString ^Base64$Encoder url-safe-base64-encoder bs))

(defn b64-decode
  [^String s]
  (.decode (Base64/getUrlDecoder) s))

(schema/defn bignum->token :- schemas/TokenSymbol
  "Given a BigInteger, convert it to a URL safe base64 encoding"
  [bignum :- BigInteger]
  ;; toByteArray gives minimal two's-complement bytes, so a 512-bit value with its top bit set
  ;; encodes as 65 bytes, including a sign byte.
  (.encodeToString ^Base64$Encoder url-safe-base64-encoder (.toByteArray bignum)))

(def random-number-generator-timeout-ms (time/sec->ms 30))

(def key-random-bits 512)
(def tag-len-bits 128)

(def secure-random-instance (SecureRandom.))

(schema/defn generate-large-random :- BigInteger
  "Given something that implements java.util.Random, a minimum number of bits
  of distribution, generate a java.math.BigInteger"
  [random :- Random
   bits :- schema/Int]
  ;; Yields a non-negative value that is uniform over 0 to 2^bits - 1.
  (BigInteger. (int bits) random))

(schema/defn generate-large-random-timeout :- BigInteger
  "Given something that implements java.util.Random, a minimum number of bits
  of distribution, and a timeout in milliseconds, generate a random java.math.BigInteger.
  If the timeout is exceeded, log and throw an exception."
  [random :- Random
   bits :- schema/Int
   timeout-ms :- schema/Int]
  ;; Generation runs on a future so that a SecureRandom blocked for lack of entropy delays the
  ;; caller by at most timeout-ms.
  (let [random-result-future (future (generate-large-random random bits))
        random-result (deref random-result-future timeout-ms ::timed-out)]
    ;; A BigInteger can never equal the sentinel keyword, so this test separates a timeout from a
    ;; real result.
    (if-not (= random-result ::timed-out)
      random-result
      (do
        ;; Requests interruption of the abandoned generation thread before the error is thrown.
        (future-cancel random-result-future)
        (log-and-throw+
         {:kind :puppetlabs.pe-workflow-service/random-number-generator-timeout
          :msg (i18n/tru "It took longer than {0} ms to generate a random number. This can be caused by a lack of entropy on the server. Please try again in a few minutes, or see your system administrator for assistance." timeout-ms)})))))

(schema/defn create-key-file! :- [{:key schema/Str
                                   :id schema/Str
                                   :timestamp schema/Str}]
  [file-path :- schema/Str]
  (let [generated-random-num (generate-large-random-timeout secure-random-instance key-random-bits random-number-generator-timeout-ms)]
    ;; Writes a JSON array with one {key, id, timestamp} entry; spit replaces any existing file
    ;; content.
    (spit file-path (json/generate-string [{:key (bignum->token generated-random-num)
                                            :id (str (uuid/v7))
                                            :timestamp (.format ^DateTimeFormatter filename-timestamp-formatter (ZonedDateTime/now ZoneOffset/UTC))}]))))

(schema/defn extract-key-file :- [{:key schema/Str
                                   :id schema/Str
                                   :timestamp schema/Str}]
  [key-path :- (schema/maybe schema/Str)]
  ;; A missing keypath fails here, before the filesystem is touched.
  (when (nil? key-path)
    (log-and-throw+
     {:kind :puppetlabs.pe-workflow-service/keypath-specification-missing
      :msg (i18n/trs "The keypath specification for the pe-workflow-service service does not exist in the configuration. It is required for the service to start.")}))

  (let [key-dir (File. ^String key-path)]
    (when-not (.exists key-dir)
      (log-and-throw+
       {:kind :puppetlabs.pe-workflow-service/no-trust-store-cache
        :msg (i18n/trs "The keypath specification for the pe-workflow-service service specifies a directory that doesn't exist.")}))

    (let [store-file (File. key-dir "keys.json")]
      ;; The file is generated only when absent, so the same key is kept across restarts.
      (when-not (.exists store-file)
        (log/info (i18n/trs "Key file not found, creating"))
        (create-key-file! (.getAbsolutePath store-file)))

      (log/info (i18n/trs "Encryption key path: {0}" (.getAbsolutePath store-file)))

      ;; Keywordized parsing returns entries as {:key :id :timestamp} maps, matching the declared
      ;; schema.
      (-> (slurp (.getAbsolutePath store-file))
          (json/parse-string true)))))

(defn encrypted?
  [value]
  ;; Purely a shape test: any map holding both :iv and :ciphertext counts as encrypted.
  (and (map? value)
       (contains? value :iv)
       (contains? value :ciphertext)))

(defn key->secretkey
  [^String key-str]
  ;; SHA-256 always yields 32 bytes, so a key string of any length becomes an AES-256 key.
  (let [digest (MessageDigest/getInstance "SHA-256")
        key-bytes (.digest digest (.getBytes key-str "UTF-8"))]
    (SecretKeySpec. key-bytes "AES")))

(defn aes-encrypt
  [^SecretKey key ^String plaintext]
  (let [cipher (Cipher/getInstance "AES/GCM/NoPadding")
        iv (byte-array 12)]
    (.nextBytes (SecureRandom.) iv)
    ;; doFinal appends the 128-bit authentication tag to the ciphertext.
    (.init cipher Cipher/ENCRYPT_MODE key (GCMParameterSpec. tag-len-bits iv))
    {:iv (b64-encode iv)
     :ciphertext (b64-encode (.doFinal cipher (.getBytes plaintext "UTF-8")))}))

(defn aes-decrypt
  [^SecretKey key {:keys [iv ciphertext]}]
  (let [cipher (Cipher/getInstance "AES/GCM/NoPadding")
        spec (GCMParameterSpec. tag-len-bits (b64-decode iv))]
    (.init cipher Cipher/DECRYPT_MODE key spec)

    ;; doFinal checks the tag and throws if the key is wrong or the iv or ciphertext was altered.
    (let [plain-bytes (.doFinal cipher (b64-decode ciphertext))]
      (String. plain-bytes "UTF-8"))))


(defn encrypt-constants
  [constants encryption-key]
  ;; Non-map input, such as nil, is returned unchanged.
  (if (map? constants)
    (let [secretkey (key->secretkey encryption-key)]
      (reduce-kv (fn [result k v]
                   ;; Only :value is encrypted and every other field is kept; for example {:a
                   ;; {:value 5 :x 1}} becomes {:a {:value {:iv … :ciphertext …} :x 1}}.
                   ;; JSON-encoding first lets non-string values round-trip.
                   (assoc result k (assoc v :value (aes-encrypt secretkey (json/generate-string (:value v))))))
                 {}
                 constants))
    constants))

(defn decrypt-constants
  [constants encryption-key]
  (if (map? constants)
    (let [secretkey (key->secretkey encryption-key)]
      (reduce-kv (fn [result k v]
                   ;; Values that were never encrypted are passed through, so plaintext constants
                   ;; and encrypted ones can be read alike.
                   (assoc result k (assoc v :value (if (encrypted? (:value v))
                                                     (list->vec (json/parse-string (aes-decrypt secretkey (:value v)) true))
                                                     (:value v)))))
                 {}
                 constants))
    constants))

(defn encrypt-variables
  [variables encryption-key]
  (if (map? variables)
    (let [secretkey (key->secretkey encryption-key)]
      (reduce-kv (fn [result k v]
                   ;; Unlike constants, the whole variable value is encrypted, not a :value field.
                   (assoc result k (aes-encrypt secretkey (json/generate-string v))))
                 {}
                 variables))
    variables))

(defn decrypt-variables
  [variables encryption-key]
  (if (map? variables)
    (let [secretkey (key->secretkey encryption-key)]
      (reduce-kv (fn [result k v]
                   (assoc result k (if (encrypted? v)
                                     ;; Keywordized parsing means that maps nested in a value come
                                     ;; back with keyword keys, even if they went in with string
                                     ;; keys.
                                     (json/parse-string (aes-decrypt secretkey v) true)
                                     v)))
                 {}
                 variables))
    variables))
