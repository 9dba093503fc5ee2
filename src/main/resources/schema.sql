-- Account data that the hex_auth_* functions read; run by db_url's INIT, so it is idempotent.
CREATE TABLE IF NOT EXISTS employees (emp_id VARCHAR PRIMARY KEY, role_id VARCHAR, token VARCHAR);
CREATE TABLE IF NOT EXISTS customers (cust_id VARCHAR PRIMARY KEY, cust_type VARCHAR, token VARCHAR);
CREATE TABLE IF NOT EXISTS servers (code VARCHAR PRIMARY KEY, pass VARCHAR, server_type VARCHAR,
	server_ip VARCHAR, token VARCHAR);
-- grantee_type EMP (grantee_id an emp_id), ROLE (a role_id) or CUST (a cust_type)
CREATE TABLE IF NOT EXISTS menu_grants (grantee_type VARCHAR, grantee_id VARCHAR, menu_id VARCHAR);
CREATE TABLE IF NOT EXISTS menu_functions (menu_id VARCHAR, func_id VARCHAR);
-- functions that servers of server_type may run on servers of target_server_type
CREATE TABLE IF NOT EXISTS server_functions (server_type VARCHAR, func_id VARCHAR,
	target_server_type VARCHAR);
INSERT INTO servers (code, pass, server_type, server_ip)
	SELECT 'mall', '123456', 'mall', '127.0.0.1' FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM servers WHERE code = 'mall');
