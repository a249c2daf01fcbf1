-- Tables, enum types and indexes that the postgres/*.clj namespaces read and write.
CREATE EXTENSION IF NOT EXISTS pgcrypto;

CREATE TYPE workflow_run_status AS ENUM ('running', 'finished', 'failed', 'stopping', 'stopped');
CREATE TYPE workflow_run_node_state AS ENUM ('running', 'finished', 'failed', 'skipped');

CREATE TABLE workflows (
  id uuid PRIMARY KEY,
  name text NOT NULL,
  description text,
  constants jsonb,
  variables jsonb,
  created_by uuid NOT NULL
);

CREATE TABLE workflow_steps (
  workflow_id uuid NOT NULL REFERENCES workflows (id) ON DELETE CASCADE,
  step_index integer NOT NULL,
  type text NOT NULL,
  name text,
  description text,
  inputs jsonb,
  scope jsonb,
  PRIMARY KEY (workflow_id, step_index)
);

CREATE TABLE workflow_tokens (
  id uuid PRIMARY KEY REFERENCES workflows (id) ON DELETE CASCADE,
  token bytea NOT NULL,
  expiration_time timestamptz NOT NULL,
  encryption_key_id uuid NOT NULL,
  last_used_time timestamptz
);

CREATE TABLE workflow_runs (
  id uuid PRIMARY KEY,
  workflow_id uuid NOT NULL,
  name text NOT NULL,
  description text,
  constants jsonb,
  variables jsonb,
  created_by uuid NOT NULL,
  created_on timestamptz NOT NULL DEFAULT now(),
  completed_on timestamptz,
  current_step integer NOT NULL DEFAULT 0,
  run_status workflow_run_status NOT NULL DEFAULT 'running'
);
CREATE INDEX workflow_runs_workflow_id_idx ON workflow_runs (workflow_id);

CREATE TABLE workflow_run_steps (
  workflow_run_id uuid NOT NULL REFERENCES workflow_runs (id) ON DELETE CASCADE,
  step_index integer NOT NULL,
  type text NOT NULL,
  name text,
  description text,
  inputs jsonb,
  scope jsonb,
  outputs jsonb NOT NULL DEFAULT '{}',
  state text NOT NULL DEFAULT 'pending',
  context jsonb,
  PRIMARY KEY (workflow_run_id, step_index)
);

CREATE TABLE workflow_run_step_nodes (
  workflow_run_id uuid NOT NULL REFERENCES workflow_runs (id) ON DELETE CASCADE,
  step_index integer NOT NULL,
  node_name text NOT NULL,
  state workflow_run_node_state NOT NULL,
  result jsonb,
  PRIMARY KEY (workflow_run_id, step_index, node_name)
);

CREATE TABLE workflow_callbacks (
  id uuid PRIMARY KEY,
  workflow_id uuid NOT NULL,
  workflow_run_id uuid NOT NULL,
  workflow_step_index integer NOT NULL,
  secret_key bytea NOT NULL,
  data jsonb,
  encryption_key_id uuid NOT NULL,
  last_used timestamptz
);
CREATE INDEX workflow_callbacks_workflow_run_id_idx ON workflow_callbacks (workflow_run_id);

CREATE TABLE events (
  id uuid PRIMARY KEY,
  description text NOT NULL,
  workflow_run_id uuid,
  workflow_step_index integer,
  payload jsonb,
  created_on timestamptz NOT NULL DEFAULT now()
);
