;; Prismatic Schema definitions that validate workflow definitions, workflow runs and their steps,
;; events, callbacks and pagination query parameters. A workflow body is checked in layers:
;; `BaseWorkflowBody` validates shape and names, and `WorkflowBody` and `CreateWorkflowBody` then
;; cross-check that every step input names a declared constant or variable. Step maps are routed to
;; a concrete schema by `s/conditional` on their `:type`, so the order of the clauses decides which
;; schema a step is judged against. The private predicate helpers log at trace level and return
;; false rather than throwing, so a bad value shows up as an ordinary schema error.
(ns puppetlabs.pe-workflow-service.schemas
  (:require [clojure.tools.logging :as log]
            [puppetlabs.i18n.core :as i18n]
            [schema.core :as s])
  (:import (java.time Instant)
           (java.util UUID)))

;; Regex

(def uuid-regex
  #"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

;; Regular expression for valid input/constant/variable names in snake_case format
(def ^:private
  input-name-regex
  #"^[a-z][a-z0-9_]*$")

;; Anchored at both ends, so the whole string must be token characters, and the `+` makes an empty
;; string fail.
(def auth-token-regexp
  "Authentication tokens are base-64 url safe tagless encodings
  which implies upper and lower case and numbers 0-9 - and _"
  #"^[a-zA-Z0-9\-_]+$")

;; Schemas

(defn- non-negative-integer?
  [maybe-integer]
  ;; Only strings are accepted: the integer 5 is rejected here because query parameters arrive as
  ;; strings.
  (cond
    (not (string? maybe-integer))
    (do
      (log/trace (i18n/trs "{0} is not a string and can't be parsed as an integer" maybe-integer))
      false)

    :else
    (try
      ;; For example, "-3" parses but fails the comparison, while "abc" or "3000000000" (beyond int
      ;; range) throws and lands in the catch below.
      (if (>= (Integer/parseInt ^String maybe-integer) 0)
        true
        (do
          (log/trace (i18n/trs "{0} is not a non-negative integer" maybe-integer))
          false))
      ;; A parse failure is logged at trace and turned into false, so schema reports a normal
      ;; validation error instead of an exception.
      (catch Exception e
        (log/trace e (i18n/trs "{0} can't be parsed as an integer" maybe-integer))
        false))))

;; The quoted symbol is the name schema prints in the error when the predicate fails.
(def ^:private NonNegativeIntegerAsString (s/pred non-negative-integer? 'non-negative-integer?))

;; `re-matches` requires the whole string to match the UUID pattern, so surrounding whitespace or
;; extra characters fail.
(def ^:private UuidAsString (s/pred #(re-matches uuid-regex %) 'uuid?))

;; Checks that the given value is of the same type as the 'type' key.
(defn- value-matches-type?
  [{:keys [type value]}]
  ;; Any type not listed falls to the trailing `true`; the allowed set of types is enforced
  ;; separately by the type schemas. "number" accepts both 1 and 1.5, and "array" requires a
  ;; vector, so a list value fails.
  (case type
    "string" (string? value)
    "hash" (map? value)
    "array" (vector? value)
    "number" (number? value)
    "boolean" (boolean? value)
    "enum" (and
             (vector? value)
             (not-empty value)
             (every? string? value))
    true))

;; Validates that all keys in the given map are valid input names in snake_case format
(defn- valid-input-names?
  [m]
  ;; Keys are keywords, so `name` strips the colon: `:max_retries` passes, while `:MaxRetries` and
  ;; `:1st` fail. An empty map passes because `every?` on no keys is true.
  (every? #(re-matches input-name-regex (name %)) (keys m)))

(defn- step-inputs-reference-workflow-inputs?
  "Validates that all step inputs reference defined workflow inputs.
   
   For an input with :source \"constant\", :value must be a key in the :constants map.
   For an input with :source \"variable\", :value must be a key in the :variables map.
   
   Returns true if all inputs are valid, false otherwise."
  [{:keys [constants variables steps]}]
  ;; Input values are strings while the constants and variables maps are keyed by keywords, hence
  ;; the `keyword` conversion. `{:source "variable" :value "host"}` passes only if `:variables` has
  ;; `:host`. A missing map is nil, so `contains?` is false, and any other source is rejected.
  (let [input-ok? (fn [{:keys [source value]}]
                    (case source
                      "constant" (contains? constants (keyword value))
                      "variable" (contains? variables (keyword value))
                      false))]
    (as-> steps $
      ;; Steps without `:inputs` default to an empty map and contribute nothing, so a workflow
      ;; whose steps have no inputs passes.
      (mapcat #(-> % (:inputs {}) vals) $)
      (every? input-ok? $))))

(defn- is-enum-options-present?
  [{:keys [type options]}]
  ;; An enum must carry `:options` (an empty vector still counts as present), and every other type
  ;; must omit the key entirely.
  (if (= type "enum")
    (some? options)
    (nil? options)))

;;
;; Constants
;;

(s/defschema ^:private WorkflowConstantType
  (let [types #{"boolean" "string" "hash" "number" "array"}]
    ;; The set works as the predicate: a string passes when it is a member.
    (s/constrained s/Str types
                   (str "Constant :type must be one of " (vec types)))))

;; The map shape is checked against the type enum, and `value-matches-type?` then ties `:value` to
;; `:type`; for example, `{:type "number" :value "5"}` fails.
(s/defschema ^:private WorkflowConstant
  (s/constrained
   {:type WorkflowConstantType
    :value s/Any
    (s/optional-key :description) s/Str
    (s/optional-key :sensitive) s/Bool}
   value-matches-type?
   "Constant :value must match the specified :type"))

(s/defschema ^:private WorkflowConstants
  (s/constrained
   {s/Keyword WorkflowConstant}
   valid-input-names?
   "Constant names must start with a lowercase letter and contain only lowercase letters, digits, and underscores"))

;;
;; Variables
;;

(s/defschema ^:private WorkflowVariableType
  (let [types #{"boolean" "string" "hash" "number" "array" "enum"}]
    (s/constrained s/Str types
                   (str "Variable :type must be one of " (vec types)))))

(s/defschema ^:private WorkflowVariable
  (s/constrained
   {:type WorkflowVariableType
    :required s/Bool
    (s/optional-key :description) s/Str
    (s/optional-key :options) [s/Str]}
   is-enum-options-present?
   "Variable must include :options when :type is enum, omit otherwise"))

(s/defschema ^:private WorkflowVariables
  (s/constrained
   {s/Keyword WorkflowVariable}
   valid-input-names?
   "Variable names must start with a lowercase letter and contain only lowercase letters, digits, and underscores"))

;;
;; Workflow step schemas
;;

;; WorkflowStepInput and WorkflowStepOutput map specified workflow variables and constants to step inputs.
;; WorkflowStepOutput represents the result from an action executed in the step.
;; WorkflowStepOutput.value is typically a json pointer to the value in the step result but could possibly be a constant.
;; The source is implied to be the result of the step execution of the step in which the output belongs to.
(s/defschema WorkflowStepInput
  {:source (s/enum "constant" "variable") :value s/Str})
(s/defschema ^:private WorkflowStepOutput {:value s/Str})

(s/defschema WorkflowStepNodeState
  (s/enum "running" "finished" "failed" "skipped"))

(s/defschema WorkflowRunStepOutput
  {(s/optional-key :messages) [s/Str],
   (s/optional-key :plan) s/Any,
   (s/optional-key :ansible) {:result s/Any}})
(s/defschema ^:private WorkflowPlanStep
  {:type        (s/eq "plan")
   :name s/Str
   (s/optional-key :description) s/Str
   (s/optional-key :inputs)      {s/Keyword WorkflowStepInput}})

;; Defines the scope of nodes that a workflow step can run on,
;; chosen by whether :nodes, :query or :node_group is present.
(s/defschema StepScope
  ;; Clauses are tried in order and the first matching key wins: `{:nodes [...] :query "..."}` is
  ;; checked against the `:nodes` map and fails on the extra key. A map with none of the three keys
  ;; matches no clause and is rejected.
  (s/conditional
   #(contains? % :nodes) {:nodes [s/Str]}
   #(contains? % :query) {:query s/Str}
   #(contains? % :node_group) {:node_group UuidAsString}))

;; Ansible step for command or playbook types
(s/defschema ^:private WorkflowAnsibleStep
  {:type (s/eq "ansible")
   :name (s/enum "command" "playbook")
   :scope StepScope
   (s/optional-key :description) s/Str
   (s/optional-key :inputs) {s/Keyword WorkflowStepInput}})

(s/defschema ^:private WorkflowTaskStep
  {:type (s/eq "task")
   :name s/Str
   :scope StepScope
   (s/optional-key :description) s/Str
   (s/optional-key :inputs) {s/Keyword WorkflowStepInput}})

(s/defschema WorkflowDBStepTask
  {:type (s/eq "task")
   :name s/Str
   (s/optional-key :description) s/Str
   :scope StepScope
   (s/optional-key :inputs) {s/Keyword WorkflowStepInput}
   (s/optional-key :outputs) {s/Keyword WorkflowStepOutput}})

(s/defschema WorkflowDBStepAnsible
  {:type (s/eq "ansible")
   :name (s/enum "command" "playbook")
   :scope StepScope
   (s/optional-key :description) s/Str
   (s/optional-key :inputs) {s/Keyword WorkflowStepInput}
   (s/optional-key :outputs) {s/Keyword WorkflowStepOutput}})

(s/defschema WorkflowDBStepOther
  {:type (s/enum "plan" "message")
   (s/optional-key :name)  s/Str
   (s/optional-key :description) s/Str
   (s/optional-key :inputs) {s/Keyword WorkflowStepInput}
   (s/optional-key :outputs) {s/Keyword WorkflowStepOutput}})

;; This schema will be used for steps stored inside the database. It's
;; important to note under what conditions the validator chooses a schema.
;; A step whose :type is "task" is checked as a task step, one whose :type
;; is "ansible" as an Ansible step, and anything else as a plan or message step.
(s/defschema WorkflowDBStep
  (s/conditional
   #(= "task" (:type %)) WorkflowDBStepTask
   #(= "ansible" (:type %)) WorkflowDBStepAnsible
   :else WorkflowDBStepOther))

(s/defschema ^:private WorkflowMessageStep
  {:type (s/eq "message")
   :inputs {:message WorkflowStepInput}
   (s/optional-key :description) s/Str})

(s/defschema ^:private WorkflowStepVariant
  ;; Any `:type` other than message, task or plan falls through to the Ansible schema, whose `(s/eq
  ;; "ansible")` then rejects it.
  (s/conditional
   #(= "message" (:type %)) WorkflowMessageStep
   #(= "task" (:type %)) WorkflowTaskStep
   #(= "plan" (:type %)) WorkflowPlanStep
   :else WorkflowAnsibleStep))

(s/defschema ^:private WorkflowSteps
  ;; An empty vector is rejected, so a workflow needs at least one step.
  (s/constrained [WorkflowStepVariant] (complement empty?) "Must have at least one step"))

;; Not meant to be used directly; WorkflowBody and CreateWorkflowBody build on it.
(s/defschema BaseWorkflowBody
  {:name s/Str
   (s/optional-key :description) s/Str
   (s/optional-key :constants) WorkflowConstants
   (s/optional-key :variables) WorkflowVariables
   :steps WorkflowSteps
   :created_by UUID})

(s/defschema WorkflowBody
  (s/constrained
   BaseWorkflowBody
   step-inputs-reference-workflow-inputs?
   "Step inputs reference undefined workflow inputs"))

(s/defschema CreateWorkflowBody
  (s/constrained
   ;; Required keys in a plain map schema are bare keywords, so `dissoc` removes `:created_by`
   ;; outright; this relies on `BaseWorkflowBody` staying a plain map rather than a wrapped schema.
   (dissoc BaseWorkflowBody :created_by)
   step-inputs-reference-workflow-inputs?
   "Step inputs reference undefined workflow inputs"))

(s/defschema CreateWorkflowRunBody
  {:id        UuidAsString
   (s/optional-key :variables) {s/Keyword s/Any}})

(s/defschema StopWorkflowRunBody
  {:id UuidAsString})

(s/defschema PaginationParams
  "Query parameters for pagination"
  {(s/optional-key "order_by") s/Str
   (s/optional-key "order") (s/enum "asc" "desc")
   (s/optional-key "limit") NonNegativeIntegerAsString
   (s/optional-key "offset") NonNegativeIntegerAsString})

;; A bare regex is itself a schema in this library, matching strings against the pattern; the
;; anchors make it a whole-string match.
(def TokenSymbol
  "Token representations that are used for authentication with RBAC.
  Does not support JWT based tokens."
  auth-token-regexp)

(s/defschema EventSubmission
  {:description s/Str
   (s/optional-key :workflow_run_id) (s/maybe UUID)
   :workflow_step_index (s/maybe s/Int)
   :payload s/Any})

(s/defschema Event
  ;; Extends the submission map with two more required keys, so an `Event` is a submission plus a
  ;; generated id and timestamp.
  (assoc EventSubmission :id UUID :created_on Instant))

(s/defschema EventHandler
  {:handleEvent (s/pred fn? 'handleEvent)
   :describe s/Str})

;; A class used directly as a schema accepts only instances of `java.util.UUID`, not UUID strings.
(def WorkflowRunIdentifier UUID)

(s/defschema WorkflowRunBody
  {:name s/Str
   (s/optional-key :description) s/Str
   (s/optional-key :constants) WorkflowConstants
   ;; Run variables hold supplied values of any shape, unlike a definition's typed variable
   ;; declarations.
   (s/optional-key :variables) {s/Keyword s/Any}
   :created_by UUID
   :steps [WorkflowDBStep]
   :workflow_id UUID})

(s/defschema WorkflowRunStates
  "Possible states for a workflow run."
  (s/enum
   ;; Indicates that there is at minimum one step still running.
   "running"
   ;; Indicates that all steps have finished without error.
   "finished"
   ;; Indicates that there is at least one step that has errored, but that no steps are currently running.
   "failed"
   ;; Indicates that all of the workflow run steps are cancelled and cannot be resumed.
   "stopped"
   ;; Indicates that there is at least one step that is running, but that a stop has been requested.
   "stopping"))

;; Unlike workflow bodies, a stored run requires `:variables` and `:constants` (possibly empty
;; maps) and tracks progress through `:current_step`.
(s/defschema WorkflowRunDB
  {(s/optional-key :completed_on) Instant
   :workflow_id UUID
   (s/optional-key :description) s/Str
   :name s/Str
   :variables {s/Keyword s/Any}
   :created_on Instant
   :run_status WorkflowRunStates
   :id UUID
   :constants WorkflowConstants
   :created_by UUID
   :current_step s/Int})

(s/defschema WorkflowRunStepStates
  "Possible states for a workflow run step."
  (s/enum
   "pending"
   "running"
   "failed"
   "finished"
   "stopping"
   "stopped"
   "cancelled"))

;; `:state`, `:scope`, `:name` and `:context` may be absent, but `:inputs` and `:outputs` must
;; always be present, even if empty.
(s/defschema WorkflowRunDBStep
  {(s/optional-key :state) WorkflowRunStepStates
   (s/optional-key :scope) StepScope
   :workflow_run_id UUID
   (s/optional-key :description) s/Str
   :step_index s/Int
   :type s/Str
   :inputs {s/Keyword WorkflowStepInput}
   (s/optional-key :name) s/Str
   :outputs WorkflowRunStepOutput
   (s/optional-key :context) s/Any})

(s/defschema Callback
  {:id                  UUID
   :workflow_id         UUID
   :workflow_run_id     UUID
   :workflow_step_index s/Num
   :secret_key          s/Str
   :data                (s/maybe s/Any)
   :encryption_key_id   UUID
   ;; `:last_used` may be omitted or explicitly nil.
   (s/optional-key :last_used) (s/maybe Instant)})
