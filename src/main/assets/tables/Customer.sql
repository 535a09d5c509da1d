create table Customer(Code VARCHAR(10) NOT NULL, Name VARCHAR(40), Phone VARCHAR(20), City VARCHAR(30))
create unique index CustomerKey on Customer(Code)
