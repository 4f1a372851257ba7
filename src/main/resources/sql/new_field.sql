INSERT INTO fieldset (item_order, item, field_name, project_id) VALUES (?,?,?,?)
