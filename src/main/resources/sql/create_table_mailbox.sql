CREATE TABLE mailbox (
  project_id VARCHAR(50) NOT NULL,
  host VARCHAR(255),
  username VARCHAR(100),
  password VARCHAR(100),
  PRIMARY KEY (project_id)
)
