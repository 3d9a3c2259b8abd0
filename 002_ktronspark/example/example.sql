-- Tables for example.ktr, in the labtest database (user lab)
DROP TABLE IF EXISTS demo_customer;
CREATE TABLE demo_customer (id INT, name VARCHAR(20), city VARCHAR(20), level VARCHAR(5));
INSERT INTO demo_customer VALUES (1, ' ann ', 'nanjing', 'A'), (2, 'bob', NULL, 'B'), (3, 'cat', 'suzhou', 'C');
DROP TABLE IF EXISTS demo_customer_out;
CREATE TABLE demo_customer_out (id INT);
