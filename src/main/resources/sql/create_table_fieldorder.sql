CREATE TABLE fieldorder (
  project_id VARCHAR(50) NOT NULL,
  field_order VARCHAR(255),
  PRIMARY KEY (project_id)
)
