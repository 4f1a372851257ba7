CREATE TABLE ${prefix}_trigger (
  trigger_id INT NOT NULL,
  assignable VARCHAR(255),
  PRIMARY KEY (trigger_id)
)
