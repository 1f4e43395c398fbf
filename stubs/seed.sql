-- Seed data of the stand-in orders server (stubs/orders_server.py), loaded when its database is new.
CREATE TABLE devices (devicecode TEXT PRIMARY KEY, server TEXT, dbname TEXT, username TEXT,
                      showpceperunit TEXT, showrate TEXT, showstock TEXT);
CREATE TABLE companies (cname TEXT);
CREATE TABLE products (ccompanyid TEXT, cname TEXT, cuom TEXT, nid INTEGER, npurrate REAL, nperunit INTEGER,
                       nstock INTEGER, nqty REAL, norderby INTEGER);
CREATE TABLE customers (cname TEXT, cgroupid TEXT, ccity TEXT, npartyid INTEGER, cphone TEXT);
CREATE TABLE routes (nid INTEGER, cname TEXT);
CREATE TABLE orders (devicecode TEXT, partyid TEXT, customer TEXT, nid TEXT, qty TEXT, uom TEXT);

INSERT INTO devices VALUES ('DEV100', 'db.local', 'agency01', 'salesman1', 'YES', 'YES', 'NO');

INSERT INTO companies VALUES ('Sunrise Foods'), ('Blue Lake Dairy'), ('Hilltop Soaps');

INSERT INTO products VALUES
  ('Sunrise Foods', 'Biscuits 100g', 'Cs', 1, 240, 12, 40, 0, 1),
  ('Sunrise Foods', 'Rusk 200g', 'Pc', 2, 35, 1, 120, 0, 2),
  ('Sunrise Foods', 'Cookies 75g', 'Pc', 3, 300, 24, 18, 0, 3),
  ('Blue Lake Dairy', 'Milk Powder 500g', 'Cs', 4, 1800, 6, 10, 0, 1),
  ('Blue Lake Dairy', 'Butter 100g', 'Pc', 5, 55, 1, 60, 0, 2),
  ('Hilltop Soaps', 'Bath Soap 75g', 'Cs', 6, 480, 16, 25, 0, 1),
  ('Hilltop Soaps', 'Detergent 1kg', 'Pc', 7, 90, 1, 35, 0, 2);

INSERT INTO customers VALUES
  ('Anand Stores', 'G1', 'Kandy', 101, '0771234567'),
  ('Bala Traders', 'G1', 'Kandy', 102, '0812'),
  ('City Mart', 'G2', 'Matale', 103, '0665550199');

INSERT INTO routes VALUES (1, 'Kandy Town'), (2, 'Matale Road');
