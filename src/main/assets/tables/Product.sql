create table Product(Code VARCHAR(10) NOT NULL, Name VARCHAR(40), Price DECIMAL(10,2), Stock INTEGER)
create unique index ProductKey on Product(Code)
