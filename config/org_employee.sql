CREATE TABLE org_employee (
    userAccounts VARCHAR(64) NOT NULL,
    userisactive INT NOT NULL,
    userisdeleted INT NOT NULL
);
