CREATE TABLE emailtemplate (
  project_id VARCHAR(50) NOT NULL,
  subject VARCHAR(255),
  body TEXT,
  attachmentflag INT,
  usagetype INT
)
