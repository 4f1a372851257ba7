CREATE TABLE accesscode (
  project_id VARCHAR(50) NOT NULL,
  person_id INT,
  access_code VARCHAR(50) NOT NULL,
  access_role VARCHAR(50)
)
