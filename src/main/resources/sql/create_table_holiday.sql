CREATE TABLE holiday (
  project_id VARCHAR(50) NOT NULL,
  holiday_date TIMESTAMP NOT NULL,
  name VARCHAR(255),
  PRIMARY KEY (project_id, holiday_date)
)
